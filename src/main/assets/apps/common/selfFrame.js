// For the pages that are their own window frame (launcher, file manager, settings).
// The window moves while the cursor holds the top bar: the app sends the cursor as
// "CursorEvent,<type>,<x>,<y>" in page pixels from the top left.
let moving = false;
window.addEventListener("appMessage", event => {
  const parts = String(event.detail).split(",");
  if (parts[0] !== "CursorEvent") return;
  if (parts[1] === "mousedown" && parseFloat(parts[3]) < 28) {
    moving = true;
    sendToApp("startMoving");
  } else if (parts[1] === "mouseup" && moving) {
    moving = false;
    sendToApp("stopMovingAndResizing");
  }
});
// The window starts drawing the page.
sendToApp("Start drawing frame");
