// Stand-in for the RongCloud IM SDK: in-process replacement, not the real SDK. Drafts are kept in
// memory for the life of the process, behind a small greenDAO-like query chain.
package io.rong.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DraftDao {

    private static final Map<String, Draft> DRAFTS = new ConcurrentHashMap<>();

    private static String key(Object type, Object id) {
        return type + "|" + id;
    }

    /** Replaces any draft with the same (type, id). */
    public void insertOrReplace(Draft draft) {
        DRAFTS.put(key(draft.type, draft.id), draft);
    }

    public QueryBuilder queryBuilder() {
        return new QueryBuilder();
    }

    public static class Properties {
        public static final Property Type = new Property(0);
        public static final Property Id = new Property(1);
    }

    public static class Property {
        private final int column;

        Property(int column) {
            this.column = column;
        }

        public WhereCondition eq(Object value) {
            return new WhereCondition(this, value);
        }

        Object valueOf(Draft draft) {
            return column == 0 ? draft.type : draft.id;
        }
    }

    public static class WhereCondition {
        private final Property property;
        private final Object value;

        WhereCondition(Property property, Object value) {
            this.property = property;
            this.value = value;
        }

        boolean matches(Draft draft) {
            return String.valueOf(value).equals(String.valueOf(property.valueOf(draft)));
        }
    }

    public static class QueryBuilder {
        private final List<WhereCondition> conditions = new ArrayList<>();

        public QueryBuilder where(WhereCondition condition, WhereCondition... more) {
            conditions.add(condition);
            conditions.addAll(Arrays.asList(more));
            return this;
        }

        private List<String> matchingKeys() {
            List<String> keys = new ArrayList<>();
            for (Map.Entry<String, Draft> entry : DRAFTS.entrySet()) {
                boolean match = true;
                for (WhereCondition condition : conditions)
                    match &= condition.matches(entry.getValue());
                if (match)
                    keys.add(entry.getKey());
            }
            return keys;
        }

        /** The one matching draft, or null. */
        public Draft unique() {
            List<String> keys = matchingKeys();
            return keys.isEmpty() ? null : DRAFTS.get(keys.get(0));
        }

        public DeleteQuery buildDelete() {
            return new DeleteQuery(this);
        }
    }

    public static class DeleteQuery {
        private final QueryBuilder query;

        DeleteQuery(QueryBuilder query) {
            this.query = query;
        }

        public void executeDeleteWithoutDetachingEntities() {
            for (String key : query.matchingKeys())
                DRAFTS.remove(key);
        }
    }
}
