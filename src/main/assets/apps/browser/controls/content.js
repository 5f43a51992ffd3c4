(function () {
  "use strict";
  const send = text => sendToApp(text);
  document.getElementById("backButton").onclick = () => send("Go backward");
  document.getElementById("forwardButton").onclick = () => send("Go forward");
  document.getElementById("reloadButton").onclick = () => send("Reload");
  document.getElementById("stopButton").onclick = () => send("Stop");
  const urlText = document.getElementById("urlText");
  urlText.addEventListener("keydown", event => {
    if (event.key === "Enter") {
      send("Load URL: " + urlText.value);
      urlText.blur();
    }
  });
})();
