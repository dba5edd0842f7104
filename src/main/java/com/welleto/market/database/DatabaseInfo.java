/*
 * Holds the table name and clauses that BaseDatabase passes to SQLite; unset fields stay null.
 */
package com.welleto.market.database;

public class DatabaseInfo {
	public String tableName;
	public String whereClause;
	public String[] selectionArgs;
	public String orderBy;
	public String groupBy;
	public String having;
	public String limit;

	public DatabaseInfo() {
	}
}
