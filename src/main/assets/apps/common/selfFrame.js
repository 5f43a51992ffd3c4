// For the pages that are their own window frame (launcher, file manager, settings, prompt,
// keyboard). A ready window sends the page the cursor as "CursorEvent,<type>,<x>,<y>" in page
// pixels from the top left, not as mouse events: a press is a mousedown on the element at that
// point, which takes the focus, and a release on the same element clicks it.
let pressed = null;
window.addEventListener("appMessage", event => {
  const parts = String(event.detail).split(",");
  if (parts[0] !== "CursorEvent") return;
  const zoom = parseFloat(document.documentElement.style.zoom) || 1;
  const x = parseFloat(parts[2]) * zoom, y = parseFloat(parts[3]) * zoom;
  const element = document.elementFromPoint(x, y);
  if (parts[1] === "mousedown") {
    pressed = element;
    if (element === null) return;
    element.dispatchEvent(new MouseEvent("mousedown", { bubbles: true, cancelable: true, clientX: x, clientY: y }));
    element.focus();
  } else if (parts[1] === "mouseup") {
    if (element !== null && element === pressed) element.click();
    pressed = null;
  }
});
// The window starts drawing the page.
sendToApp("Start drawing frame");
