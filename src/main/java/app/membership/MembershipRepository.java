/*
 * Turns a list of remote Membership objects into stored MembershipInfo rows, picks which
 * organization is active, and exposes the active membership as a Single. A null or empty list is
 * stored as one blank placeholder row with organization 0 selected. Reads map that placeholder,
 * recognised by id 0, back to null, so callers see no membership rather than an empty record.
 */
package app.membership;

import android.database.sqlite.SQLiteDatabase;

import com.prividor.android.api.Membership;

import java.util.ArrayList;
import java.util.List;

import rx.Single;
import rx.functions.Func1;

public class MembershipRepository {

    private MembershipDao dao;

    public MembershipRepository(SQLiteDatabase database) {
        dao = new MembershipDao(database);
    }

    private List<MembershipInfo> toMembershipInfos(List<Membership> memberships) {
        ArrayList<MembershipInfo> results = new ArrayList<>();

        for (Membership membership : memberships) {
            results.add(membership.membershipInfo());
        }

        return results;
    }

    public void store(List<Membership> remoteMemberships) {
        if (remoteMemberships == null || remoteMemberships.isEmpty()) {
            clearMemberships();
            return;
        }
        dao.saveAll(toMembershipInfos(remoteMemberships));

        // Falls back to the first entry when no membership is admin. For example, [member A, admin
        // B, admin C] makes B active, and a lone membership is active whether or not it is admin.
        Membership active = remoteMemberships.get(0);

        // With several memberships, the first admin one becomes active
        if (remoteMemberships.size() > 1) {
            for (Membership option : remoteMemberships) {
                if (option.isAdmin()) {
                    active = option;
                    break;
                }
            }
        }
        setActiveOrganization(active.getOrganization().getId());
    }

    private void clearMemberships() {
        List<MembershipInfo> empty = new ArrayList<>();
        // A builder with no setters called yields id 0, which getActiveMembership treats as
        // absent.
        empty.add(MembershipInfo.builder().build());
        dao.saveAll(empty);
        setActiveOrganization(0L);
    }

    public Single<MembershipInfo> getActiveMembership() {
        return dao.loadActive().flatMap(new Func1<MembershipInfo, Single<? extends MembershipInfo>>() {
            @Override
            public Single<? extends MembershipInfo> call(MembershipInfo membershipInfo) {
                // Emits null for the id-0 placeholder and passes a real membership through
                // unchanged.
                return Single.just(membershipInfo != null && membershipInfo.getId() == 0 ? null : membershipInfo);
            }
        });
    }

    private void setActiveOrganization(long activeId){
        dao.setActiveOrganization(activeId);
    }
}
