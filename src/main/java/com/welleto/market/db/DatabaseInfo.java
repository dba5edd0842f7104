package com.welleto.market.db;

/**
 * Update or Query info
 */
public class DatabaseInfo {
    /**
     * All fields may be left null; a null clause, group, order or limit is simply left out of the
     * SQL. Each "?" in whereClause takes the next entry of selectionArgs, in order.
     */
    public String tableName;
    public String whereClause;//where clause
    public String[] selectionArgs;//value of the whereClause
    public String groupBy,having,orderBy,limit;
}
