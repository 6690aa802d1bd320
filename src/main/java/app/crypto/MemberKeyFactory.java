/*
 * Function that builds a MemberKeys from the stored secret and member id, ignoring its argument;
 * each apply runs pbkdf2 again.
 */
package app.crypto;

import java.util.function.Function;

public final class MemberKeyFactory implements Function<String, MemberKeys>
{
    public final String groupSecret;
    public final String memberId;
    public MemberKeyFactory(final String groupSecret, final String memberId){
        this.groupSecret = groupSecret;
        this.memberId = memberId;
    }

    @Override
    public final MemberKeys apply(final String unused)
    {
        return new MemberKeys(groupSecret, memberId);
    }
}
