package com.hazelcast.internal.tstore.service;

import java.util.Objects;

/**
 * Names one user of the tiered store: its kind and its name, such as a map's name.
 */
public final class TStoreUserId {

    private final TieredStoreUser user;
    private final String userName;

    public TStoreUserId(TieredStoreUser user, String userName) {
        this.user = user;
        this.userName = userName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A null or other-type argument fails this check, so equals never throws on it.
        if (!(o instanceof TStoreUserId)) {
            return false;
        }
        TStoreUserId that = (TStoreUserId) o;
        // The user kind is an enum, so identity comparison is enough; both fields must match, in
        // step with hashCode.
        return user == that.user && userName.equals(that.userName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, userName);
    }

    @Override
    public String toString() {
        // For example, MAP with the name "orders" prints as "map/orders".
        return user.name().toLowerCase() + "/" + userName;
    }
}
