// The page's side of the sandbox bridge (see BridgeWebView): window.jtBridge.
(function () {
    if (window.jtBridge && window.jtBridge._installed) return;
    var nativeBridge = window._jtBridgeNative;
    var handlers = {};
    var callbacks = {};
    var nextId = 1;

    function answer(id, value) {
        nativeBridge.returnValue(JSON.stringify({id: id, data: value === undefined ? null : value}));
    }

    window.jtBridge = {
        _installed: true,
        // Calls a native method; cb gets each reply (the last with done = true).
        call: function (name, arg, cb) {
            var id = 0;
            if (typeof cb === 'function') {
                id = nextId++;
                callbacks[id] = cb;
            }
            nativeBridge.call(name, JSON.stringify({data: arg === undefined ? null : arg, callbackId: id}));
        },
        // Lets native code call fn(args...); its result (or a Promise of it) is the answer.
        register: function (name, fn) {
            handlers[name] = fn;
        },
        _reply: function (id, value, done) {
            var cb = callbacks[id];
            if (!cb) return;
            if (done) delete callbacks[id];
            cb(value);
        },
        _handle: function (id, name, args) {
            var result;
            if (name === '_hasJavascriptMethod') {
                result = typeof handlers[args[0]] === 'function';
            } else if (typeof handlers[name] === 'function') {
                try {
                    result = handlers[name].apply(null, args);
                } catch (e) {
                    result = {code: -1, message: String(e)};
                }
            }
            if (!id) return;
            Promise.resolve(result).then(function (v) {
                answer(id, v);
            });
        }
    };
    var ready = document.createEvent('Event');
    ready.initEvent('jtBridgeReady', true, true);
    document.dispatchEvent(ready);
})();
