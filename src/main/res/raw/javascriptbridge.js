// Bridge between a venue listing page and the SDK. Each call goes to the native side as
// window.android.callSdk(methodName, JSON payload, callback function name); the answer comes back by a
// call of that global function with (result, error). The page reaches the calls as window.xone.
(function () {
  var module = {};
  var nextCallbackId = 0;

  function call(name, payload, done) {
    var callbackName = null;
    if (done) {
      callbackName = '__xoneCallback' + (nextCallbackId++);
      window[callbackName] = function (result, error) {
        delete window[callbackName];
        done(result, error);
      };
    }
    window.android.callSdk(name, JSON.stringify(payload || {}), callbackName);
  }

  function close() { call('close', {}); }
  function track(eventString, data, done) { call('track', {eventString: eventString, data: data || {}}, done); }
  function screenshot(fileName, done) { call('screenshot', {fileName: fileName}, done); }
  function phoneCall(number, done) { call('phoneCall', {number: String(number)}, done); }
  function sendTextMessage(message, blacklistedPackages, firstPackage, done) {
    call('sendTextMessage', {message: message, blacklistedPackages: blacklistedPackages || [], firstPackage: firstPackage}, done);
  }
  function share(message, blacklistedPackages, firstPackage, done) {
    call('share', {message: message, blacklistedPackages: blacklistedPackages || [], firstPackage: firstPackage}, done);
  }
  function passbook(url, done) { call('passbook', {url: url}, done); }
  function takePhoto(previewBounds, done) { call('takePhoto', {previewBounds: previewBounds}, done); }
  function postPhoto(imageIdentifier, url, bounds, androidCompression, done) {
    call('postPhoto', {imageIdentifier: imageIdentifier, url: url, bounds: bounds, androidCompression: androidCompression}, done);
  }
  function getNativeNetworks(done) { call('getNativeNetworks', {}, done); }
  function nativePost(site, message, link, imageIdentifier, done) {
    call('nativePost', {site: site, message: message, link: link, imageIdentifier: imageIdentifier}, done);
  }
  function alert(title, message, cancelButton, otherButtons, done) {
    call('alert', {title: title, message: message, cancelButton: cancelButton, otherButtons: otherButtons || []}, done);
  }
  function addToContacts(contact, done) { call('addToContacts', {contact: contact}, done); }
  function addToContactsInBackground(contact, done) { call('addToContactsInBackground', {contact: contact}, done); }
  function reportError(message, caught, source, lineNumber, columnNumber, stackTrace) {
    call('reportError', {message: message, caught: caught, source: source, lineNumber: lineNumber,
        columnNumber: columnNumber, stackTrace: stackTrace, timestamp: new Date().getTime()});
  }

  module.close = close;
  module.track = track;
  module.screenshot = screenshot;
  module.share = share;
  module.getNativeNetworks = getNativeNetworks;
  module.nativePost = nativePost;
  module.alert = alert;
  module.addToContacts = addToContacts;
  module.reportError = reportError;
  // INJECT

  window.onerror = function (message, source, lineNumber, columnNumber, error) {
    reportError(String(message), false, source, lineNumber, columnNumber, error && error.stack);
  };
  window.xone = module;
})();
