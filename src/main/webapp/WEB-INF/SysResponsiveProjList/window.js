// Places and sizes the help window as the project's window defines it (w.useProperty = 1).
function rhOpenWindow(w) {
	if (w.useProperty) {
		window.moveTo(w.left, w.top);
		window.resizeTo(w.width, w.height);
	}
}
