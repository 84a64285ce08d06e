// The glossary page: a click on a term shows or hides its definition.
document.addEventListener("click", function (e) {
	if (e.target.tagName == "DT") {
		var definition = e.target.nextElementSibling;
		definition.hidden = !definition.hidden;
	}
});
