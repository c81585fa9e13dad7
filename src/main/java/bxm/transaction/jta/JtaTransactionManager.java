package bxm.transaction.jta;

/**
 * The container's JTA transaction manager: Spring's.
 */
public class JtaTransactionManager extends org.springframework.transaction.jta.JtaTransactionManager {

	private static final long serialVersionUID = 1L;
}
