<html>
<head><title>Help</title></head>
<body><p>Choose a topic from the navigation pane.</p></body>
</html>
