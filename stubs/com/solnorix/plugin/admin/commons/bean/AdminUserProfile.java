// Stand-in for the admin commons library's AdminUserProfile: the host's signed-in user.
package com.solnorix.plugin.admin.commons.bean;

public class AdminUserProfile {

    public long id;
    public String userName;
}
