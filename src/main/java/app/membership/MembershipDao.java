/*
 * Wraps one SQLite database handle and hands every operation to static helpers on MembershipTable.
 * Saving and selecting an organization run at once on the caller's thread, while reading the
 * selected membership is deferred into an RxJava Single.
 */
package app.membership;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.concurrent.Callable;

import app.database.tables.MembershipTable;

import rx.Single;

class MembershipDao {

    private SQLiteDatabase database;

    MembershipDao(SQLiteDatabase database) {
        this.database = database;
    }

    private SQLiteDatabase getDatabase() {
        return database;
    }

    List<MembershipInfo> saveAll(List<MembershipInfo> membershipInfos) {
        MembershipTable.replaceAll(getDatabase(), membershipInfos);
        return membershipInfos;
    }

    void setActiveOrganization(long organizationId) {
        MembershipTable.selectOrganization(getDatabase(), organizationId);
    }

    Single<MembershipInfo> loadActive() {
        // The query runs only when the Single is subscribed, and it runs again on each new
        // subscription, because fromCallable wraps the call without caching its result.
        return Single.fromCallable(new Callable<MembershipInfo>() {
            @Override
            public MembershipInfo call() throws Exception {
                return MembershipTable.getSelected(getDatabase());
            }
        });
    }
}
