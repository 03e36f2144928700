/*
 * Callbacks for UserManager's request tasks, with one success method per operation carrying that
 * operation's result. Failures arrive through onFailure from ManagerListener, which update and
 * follow call directly.
 */
package com.garbevan.api.manager;

import com.garbevan.Install;
import com.garbevan.User;
import com.garbevan.api.networklmpl.http.models.UserModel;

import java.util.List;

public interface UserManagerListener extends ManagerListener {

    public void onUserShowSuccess(User user, List<Install> installs);
    public void onUserFindBySocialSuccess(List<User> users);
    public void onUserSecureSuccess();
    /**
     * Receives the network model type rather than User.
     */
    public void onUserUpdateSuccess(UserModel user);
    public void onUserFollowSuccess();
    public void onUserUnFollowSuccess();
    public void onUserFollowersSuccess(List<User> users);
    public void onUserFolloweesSuccess(List<User> users);
    public void onUserSearchSuccess(List<User> users);
    public void onUserBlockeesSuccess(List<User> users);
    public void onUserTrackFunnelSuccess(String success_url);
}
