/*
 * Shared by the pages of the default theme.
 *
 * A page asks the SDK with GarbevanConnect.request("controller/selector", {name: value}, callback).
 * The request goes out as a garbevan:///controller/selector?guid=N&name=value URL, which the
 * dashboard's WebViewClient hands to the controller; the SDK answers by running
 * GarbevanConnect._postMessage(N, $.parseJSON("...")) in the page.
 */
var $ = {
    parseJSON: function (text) {
        return JSON.parse(text);
    }
};

// the SDK's room controller sends "...".evalJSON()
String.prototype.evalJSON = function () {
    return $.parseJSON(String(this));
};

var GarbevanConnect = {
    callbacks: {},
    nextGuid: 1,

    request: function (path, params, callback) {
        var query = [];
        // without a callback the URL has no guid, and the SDK sends no answer
        if (callback) {
            var guid = GarbevanConnect.nextGuid++;
            GarbevanConnect.callbacks[guid] = callback;
            query.push("guid=" + guid);
        }
        for (var name in params) {
            query.push(encodeURIComponent(name) + "=" + encodeURIComponent(params[name]));
        }
        var url = "garbevan:///" + path + "?" + query.join("&");
        // Each request navigates its own hidden frame, so requests sent together all arrive.
        var frame = document.createElement("iframe");
        frame.style.display = "none";
        frame.src = url;
        document.body.appendChild(frame);
        setTimeout(function () {
            document.body.removeChild(frame);
        }, 0);
    },

    _postMessage: function (guid, data) {
        var callback = GarbevanConnect.callbacks[guid];
        delete GarbevanConnect.callbacks[guid];
        if (callback) {
            callback(data);
        }
    }
};

/**
 * Tells the SDK about this page (whether it can be read offline, which header buttons it
 * disables) and gets the session, version and current user. The back button works once this
 * has answered.
 */
function handshake(params, callback) {
    GarbevanConnect.request("application/handshake", params, function (data) {
        $.localize = { data: { application: data } };
        if (callback) {
            callback(data);
        }
    });
}

function queryParam(name) {
    var pairs = location.search.substring(1).split("&");
    for (var i = 0; i < pairs.length; i++) {
        var pair = pairs[i].split("=");
        if (decodeURIComponent(pair[0]) == name) {
            return pair.length > 1 ? decodeURIComponent(pair[1].replace(/\+/g, " ")) : "";
        }
    }
    return null;
}

function show(id, text) {
    document.getElementById(id).textContent = text;
}

/** "Error: ..." for an answer with status "ng", or null. */
function errorOf(data) {
    if (data && data.status == "ng") {
        return "Error: " + (data.error || "failed");
    }
    return null;
}

/** Adds one line (li) to a list and returns it. */
function addLine(listId, text) {
    var li = document.createElement("li");
    li.textContent = text;
    document.getElementById(listId).appendChild(li);
    return li;
}

function addLink(parent, text, href) {
    var a = document.createElement("a");
    a.textContent = text;
    a.href = href;
    parent.appendChild(document.createTextNode(" "));
    parent.appendChild(a);
    return a;
}

function addButton(parent, text, onclick) {
    var button = document.createElement("button");
    button.textContent = text;
    button.onclick = onclick;
    parent.appendChild(document.createTextNode(" "));
    parent.appendChild(button);
    return button;
}

function closeDashboard() {
    GarbevanConnect.request("dashboard/close", {});
}
