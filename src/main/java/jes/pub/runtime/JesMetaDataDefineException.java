/*
 * Unchecked exception for metadata definition errors, carrying only a message.
 */
package jes.pub.runtime;

/**
 * 元数据定义错误
 */
public class JesMetaDataDefineException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JesMetaDataDefineException(String message) {
		super(message);
	}
}
