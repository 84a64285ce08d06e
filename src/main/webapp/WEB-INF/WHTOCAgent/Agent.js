// The TOC page: a click on a book opens or closes it; a book whose items lie in a chunk loads the chunk first.
document.addEventListener("click", function (e) {
	var book = e.target.closest ? e.target.closest("li.book") : null;
	if (!book || e.target.tagName == "A") return;
	var list = book.querySelector("ul");
	if (book.getAttribute("data-chunk") == "true" && !list.firstChild) {
		var request = new XMLHttpRequest();
		request.open("GET", location.href + "&tocPath=" + encodeURIComponent(book.getAttribute("data-tocpath")));
		request.onload = function () { list.outerHTML = request.responseText; };
		request.send();
	} else {
		list.style.display = (list.style.display == "none") ? "" : "none";
	}
});
