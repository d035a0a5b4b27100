// VPAID 2.0 creative of the stand-in ad server: a plain coloured box that runs for the
// AdParameters' "duration" seconds (or plays its "videoUrl" in the video slot) and reports the
// VPAID events; a tap is a click-through to "clickThrough".
function getVPAIDAd() {
  var handlers = {}, params = {}, slot, video, box, timer, left = 10, volume = 1;

  function fire(name, a, b, c) {
    if (handlers[name]) handlers[name](a, b, c);
  }

  function end() {
    clearInterval(timer);
    fire("AdVideoComplete");
  }

  return {
    handshakeVersion: function () { return "2.0"; },
    initAd: function (width, height, viewMode, bitrate, creativeData, environment) {
      try { params = JSON.parse(creativeData.AdParameters || "{}"); } catch (e) { }
      slot = environment.slot;
      video = environment.videoSlot;
      left = params.duration || left;
      fire("AdLoaded");
    },
    startAd: function () {
      box = document.createElement("div");
      box.style.cssText = "position:absolute;left:0;top:0;width:100%;height:100%;background:#2a8";
      box.onclick = function () { fire("AdClickThru", params.clickThrough, "stand-in", true); };
      slot.appendChild(box);
      fire("AdStarted");
      fire("AdImpression");
      fire("AdVideoStart");
      if (params.videoUrl && video) {
        video.onended = end;
        video.src = params.videoUrl;
        video.play();
      } else {
        timer = setInterval(function () { if (--left <= 0) end(); }, 1000);
      }
    },
    stopAd: function () { clearInterval(timer); fire("AdStopped"); },
    skipAd: function () { clearInterval(timer); fire("AdSkipped"); },
    pauseAd: function () { clearInterval(timer); if (video) video.pause(); fire("AdPaused"); },
    resumeAd: function () {
      if (params.videoUrl && video) video.play();
      else { clearInterval(timer); timer = setInterval(function () { if (--left <= 0) end(); }, 1000); }
      fire("AdPlaying");
    },
    resizeAd: function () { fire("AdSizeChange"); },
    expandAd: function () { },
    collapseAd: function () { },
    getAdLinear: function () { return true; },
    getAdExpanded: function () { return false; },
    getAdSkippableState: function () { return false; },
    getAdRemainingTime: function () { return left; },
    getAdDuration: function () { return params.duration || 10; },
    getAdVolume: function () { return volume; },
    setAdVolume: function (v) { volume = v; if (video) video.volume = v; fire("AdVolumeChange"); },
    getAdWidth: function () { return slot ? slot.offsetWidth : 0; },
    getAdHeight: function () { return slot ? slot.offsetHeight : 0; },
    getAdCompanions: function () { return ""; },
    getAdIcons: function () { return false; },
    subscribe: function (fn, event) { handlers[event] = fn; },
    unsubscribe: function (event) { delete handlers[event]; }
  };
}
