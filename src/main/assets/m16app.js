// The page's side of the M16Native bridge: each sys.* call is sent as {id, method, args}
// and its promise is settled by the shell's answer {id, result} or {id, error}.
(function () {
  if (window.sys) return;
  var native = window.M16Native;
  var seq = 0;
  var pending = {};

  if (native) {
    native.onmessage = function (event) {
      var answer = JSON.parse(event.data);
      var call = pending[answer.id];
      if (!call) return;
      delete pending[answer.id];
      if ('error' in answer) call.reject(new Error(answer.error));
      else call.resolve(answer.result);
    };
  }

  function call(method, args) {
    return new Promise(function (resolve, reject) {
      if (!native) return reject(new Error('M16Native недоступен'));
      var id = ++seq;
      pending[id] = { resolve: resolve, reject: reject };
      native.postMessage(JSON.stringify({ id: id, method: method, args: args }));
    });
  }

  window.sys = {
    toast: function (text) { return call('toast', [String(text)]); },
    open: function (url) { return call('open', [String(url)]); },
    notify: function (id, title, text) { return call('notify', [id, title, text || '']); },
    cancel: function (id) { return call('cancel', [id]); },
    file: {
      save: function (name, mime, base64) { return call('file.save', [name, mime, base64]); }
    },
    camera: {
      photo: function (maxSize) { return call('camera.photo', [maxSize || 1600]); }
    },
    storage: {
      get: function (key) { return call('storage.get', [String(key)]); },
      set: function (key, value) { return call('storage.set', [String(key), String(value)]); },
      remove: function (key) { return call('storage.remove', [String(key)]); }
    }
  };
})();
