/*
 * Single-method callback that receives one value of type T and returns nothing.
 */
package jes.subsystem;

/**
 * 对每个插件执行的调用
 */
public interface PluginCaller<T> {

	void call(T t);
}
