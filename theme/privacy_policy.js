// the script of privacy_policy.html and privacy_policy_userkey.html
handshake({ offline_readable: true, disabled_header_buttons: "home,close" });
GarbevanConnect.request("agreement/show", {}, function (data) {
    if (data.agreement && data.agreement.created_at) {
        show("agreed", "You agreed on " + data.agreement.created_at + ".");
    }
});

function respond(agreed) {
    // saved on the device; an agreement is also recorded on the server
    GarbevanConnect.request("application/respond_to_agreement", { is_agreed: agreed }, function () {
        if (!agreed) {
            closeDashboard();
            return;
        }
        show("result", "Thank you.");
        GarbevanConnect.request("agreement/create", {}, function () {
            closeDashboard();
        });
    });
}
