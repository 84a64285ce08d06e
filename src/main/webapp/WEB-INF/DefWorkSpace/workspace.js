// The workspace: the agent links show their pane, the "hide" action hides the navigation, and hovering swaps the images.
document.addEventListener("click", function (e) {
	var link = e.target.closest ? e.target.closest("a.wsmagent, a.wsmaction") : null;
	if (!link) return;
	e.preventDefault();
	if (link.className == "wsmagent") {
		var panes = document.querySelectorAll("iframe.wsmpane");
		for (var i = 0; i < panes.length; i++) {
			var show = panes[i].name == "wsmagent_" + link.getAttribute("data-agent");
			if (show && !panes[i].src) panes[i].src = panes[i].getAttribute("data-src");
			panes[i].hidden = !show;
		}
	} else if (link.getAttribute("data-action") == "hide") {
		var nav = document.getElementById("wsmpanes");
		nav.hidden = !nav.hidden;
	}
});
