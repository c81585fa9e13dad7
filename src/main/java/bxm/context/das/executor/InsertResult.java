/*
 * Holds one row id string, which stays empty until setRowId is called.
 */
package bxm.context.das.executor;

/**
 * 持有insert语句的执行结果
 *
 */
public class InsertResult {

   private String rowId = "";

   public InsertResult() {
   }

   public String getRowId() {
     return this.rowId;
   }

   public void setRowId(String rowId) {
     this.rowId = rowId;
   }
 }
