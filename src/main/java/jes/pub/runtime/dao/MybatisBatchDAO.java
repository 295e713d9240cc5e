package jes.pub.runtime.dao;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Runs mapper statements as one JDBC batch. The batch session takes the connection of the current
 * Spring transaction, if there is one, and commits only outside a transaction.
 */
@Repository
public class MybatisBatchDAO {
	@Autowired
	private SqlSessionFactory sqlSessionFactory;

	/** Calls handler.doIt with a mapperClass mapper for each of handler.getDatas(), then flushes. */
	public <M, E> void execute(Class<M> mapperClass, BatchHandler<M, E> handler) {
		SqlSession session = sqlSessionFactory.openSession(ExecutorType.BATCH);
		try {
			M mapper = session.getMapper(mapperClass);
			for (E data : handler.getDatas()) {
				handler.doIt(mapper, data);
			}
			session.commit();
		} finally {
			session.close();
		}
	}
}
