package jes.tools;

/**
 * 缓存未命中时构建对象
 */
public interface ObjectBuilder {

	Object getObject();
}
