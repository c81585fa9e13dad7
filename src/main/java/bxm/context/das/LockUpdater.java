package bxm.context.das;

/**
 * updatable() returns a T, while update() reports only an int count of rows.
 */
public interface LockUpdater<T> {

	/**
	 * Lock 확보 무시 모드로 조회를 수행한다.
	 * 
	 * @return Lock 확보할 수 없는 Object가 필터링된 리턴 오브젝트.
	 */
	public T updatable();

	/**
	 * Lock 확보 무시 모드로 업데이트/삭제를 수행한다.
	 * 
	 * @return Lock 확보할 수 없는 Object가 필터링 된 업데이트 건수.
	 */
	public int update();

}
