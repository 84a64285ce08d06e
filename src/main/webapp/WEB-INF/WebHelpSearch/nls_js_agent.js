// The search page: the question box gets the focus.
document.addEventListener("DOMContentLoaded", function () {
	var box = document.querySelector("input[name=quesn]");
	if (box) box.focus();
});
