// Stand-in for the RongCloud IM SDK: in-process replacement, not the real SDK.
package io.rong.database;

public class ConversationDatabase {
    private static final DraftDao DRAFT_DAO = new DraftDao();

    public static DraftDao getDraftDao() {
        return DRAFT_DAO;
    }
}
