// The index page: loads the keywords chunk by chunk (from the keyword typed) and opens a topic in the topic frame.
function ndxLoad(keyword) {
	var body = document.body, request = new XMLHttpRequest();
	request.open("GET", body.getAttribute("data-request") + "&idxnum=" + body.getAttribute("data-chunksize")
		+ "&idxtxt=" + encodeURIComponent(keyword || ""));
	request.onload = function () { document.getElementById("ndxlist").innerHTML = request.responseText; };
	request.send();
}
document.addEventListener("DOMContentLoaded", function () {
	ndxLoad("");
	document.getElementById("ndxinput").addEventListener("input", function (e) { ndxLoad(e.target.value); });
	document.getElementById("ndxlist").addEventListener("click", function (e) {
		if (e.target.tagName == "A") {
			e.preventDefault();
			window.open(e.target.getAttribute("href"), document.body.getAttribute("data-frame"));
		}
	});
});
