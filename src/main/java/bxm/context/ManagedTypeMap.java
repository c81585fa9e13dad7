/*
 * Caches, per bean name, two answers: whether the bean is a factory, and whether it matches a
 * given type. Callers can reuse an answer instead of computing it again. Each lookup returns
 * UNKNOWN until a matching register call has stored a result, and a later register call overwrites
 * the earlier one.
 */
package bxm.context;

import java.util.HashMap;
import java.util.Map;

/**
 * ${Class} 타입의 등록객체를 관리하기 위한 Map그룹이다.
 *
 */
public class ManagedTypeMap {

	private Map<String, ManagedTypeInfo> typeInfos = new HashMap<String, ManagedTypeMap.ManagedTypeInfo>();

	private class ManagedTypeInfo{
		/**
		 * isFactory is a Boolean so that null can mean "not registered yet"; isFactory(String)
		 * maps null to UNKNOWN.
		 */
		private Boolean isFactory;
		/**
		 * Results are keyed by class name, not by Class object, so two classes with the same name
		 * from different loaders share one entry.
		 */
		private Map<String,Boolean> matchingResults = new HashMap<String, Boolean>();

		boolean existMatchingResult(Class<?> targetType){
			return matchingResults.containsKey(targetType.getName());
		}
		boolean isMatching(Class<?> targetType){
			// This unboxes the stored value, so the key must exist first; isTypeMatch checks
			// existMatchingResult before calling it.
			return matchingResults.get(targetType.getName());
		}
		void registerMatchingResult(Class<?> targetType, Boolean result){
			matchingResults.put(targetType.getName(), result);
		}

	}

	/**
	 * @param beanName
	 * @param targetType
	 * @return	{@link MatchingResult}
	 */
	public MatchingResult isTypeMatch(String beanName, Class<?> targetType){
		ManagedTypeInfo info = null;
		if((info = typeInfos.get(beanName)) != null){
			if(!info.existMatchingResult(targetType)){
				return MatchingResult.UNKNOWN;
			}else{
				if(info.isMatching(targetType)){
					return MatchingResult.MATCHED;
				}else{
					return MatchingResult.NOTMATCHED;
				}
			}
		}
		return MatchingResult.UNKNOWN;
	}

	/**
	 * @param beanName
	 * @return	{@link MatchingResult}
	 */
	public MatchingResult isFactory(String beanName){
		ManagedTypeInfo info = null;
		if((info = typeInfos.get(beanName)) != null && info.isFactory != null){
			return info.isFactory ? MatchingResult.MATCHED : MatchingResult.NOTMATCHED;
		}
		return MatchingResult.UNKNOWN;
	}


	/**
	 * 새로운 객체를 등록한다.
	 * @param beanName	beanName
	 * @param result 	factory여부
	 */
	public void registerFactory(String beanName, boolean result){
		ManagedTypeInfo info = null;
		if((info = typeInfos.get(beanName)) != null){
			// Overwrites any earlier factory answer and keeps the stored type results.
			info.isFactory = result;
		}else{
			info = new ManagedTypeInfo();
			info.isFactory = result;
			typeInfos.put(beanName, info);
		}
	}

	/**
	 * 새로운 객체를 등록한다.
	 * @param beanName	beanName
	 * @param targetType	targetType
	 * @param result	type 일치 여부
	 */
	public void registerTypeMatchingResult(String beanName, Class<?> targetType, boolean result){
		ManagedTypeInfo info = null;
		if((info = typeInfos.get(beanName)) != null){
			// A null targetType stores no type result, but a new bean name still gets an empty
			// entry here.
			if(targetType != null)
				info.registerMatchingResult(targetType, result);
		}else{
			info = new ManagedTypeInfo();
			if(targetType != null)
				info.registerMatchingResult(targetType, result);
			typeInfos.put(beanName, info);			
		}
	}

	/**
	 * @정보 추출결과를 나타내기 위한 열거형태이다.
	 *
	 */
	enum MatchingResult{
		UNKNOWN,
		MATCHED,
		NOTMATCHED
	}

}
