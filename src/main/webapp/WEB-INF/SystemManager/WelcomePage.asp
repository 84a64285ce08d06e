<html>
<head><title>RoboHelp Server</title></head>
<body><h1>RoboHelp Server</h1><p>Welcome. Choose a topic.</p></body>
</html>
