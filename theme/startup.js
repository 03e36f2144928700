// the script of startup.html and startup_userkey.html
handshake({ offline_readable: false, disabled_header_buttons: "home" }, function (data) {
    if (data.current_user && data.current_user.username) {
        document.getElementById("username").value = data.current_user.username;
    }
});

function register() {
    show("result", "Saving...");
    GarbevanConnect.request("user/update", { username: document.getElementById("username").value }, function (data) {
        var error = errorOf(data);
        show("result", error || "Saved.");
        if (!error) {
            goOn();
        }
    });
}

// on to the page the player asked for, or out of the dashboard
function goOn() {
    GarbevanConnect.request("dashboard/go_to_pended_page", {});
}
