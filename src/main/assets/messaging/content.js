// Joins each page to the app's port (the "browser" native app of its MyGeckoView).
// Page to app: the page calls sendToApp(text).
// App to page: {"eval": code} runs code in the page; {"message": text} fires an "appMessage"
// event on window whose detail is text.
"use strict";

const port = browser.runtime.connectNative("browser");

port.onMessage.addListener(message => {
  if (message.eval !== undefined) {
    window.wrappedJSObject.eval(message.eval);
  }
  if (message.message !== undefined) {
    window.dispatchEvent(new CustomEvent("appMessage", { detail: message.message }));
  }
});

exportFunction(text => port.postMessage(String(text)), window, { defineAs: "sendToApp" });

port.postMessage("devicePixelRatio:" + window.devicePixelRatio);
port.postMessage("Page started: " + location.href);
