package com.calmetix.torvovio.models;

/** One table/column pair found in the store database's schema. */
public class TableSchema {
    public String tableName;
    public String columnName;

    public TableSchema(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }
}
