/*
 * Collects each mapped row object into a DasResultList and lets the result-set handler mark on
 * that same list whether the result set had a further unread row.
 */
package bxm.context.das.executor;

import java.util.List;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;

public class HasNextAwareResultHandler implements ResultHandler {
     private final DasResultList list = new DasResultList();

     public HasNextAwareResultHandler() {
     }

     public void handleResult(ResultContext context) {
       this.list.add(context.getResultObject());
     }

     public List getResultList() {
       return this.list;
     }

     /**
      * 直接设置当前list是否有下一行的标识
      *
      * @param exist
      */
     public void setExistNextResult(boolean exist){
    	 this.list.existNextRow = exist;
     }
   }
