/*
 * Stands in for the host type com.atlassian.crowd.event.user.UserCreatedEvent so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.crowd.event.user;

import com.atlassian.crowd.model.user.User;

public class UserCreatedEvent {

    private final User user;

    public UserCreatedEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
