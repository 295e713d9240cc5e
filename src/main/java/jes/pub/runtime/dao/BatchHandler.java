package jes.pub.runtime.dao;

import java.util.List;

/**
 * One batch for MybatisBatchDAO: the data, and the mapper call made for each element.
 */
public interface BatchHandler<M, E> {
	void doIt(M mapper, E data);

	List<E> getDatas();
}
