/*
 * Mutable carrier that pairs a function with its input and an optional MDC map; DisruptorEngine
 * reads all three on its consumer thread.
 */
package com.lc.ibps.base.disruptor.model;

import java.util.Map;
import java.util.function.Function;

/**
 * 异步任务：执行函数、其输入，以及带到执行线程的日志 MDC 上下文。
 *
 * @param <T> 输入类型
 */
public class DisruptorModel<T> {

	private Map<String, String> context;
	/**
	 * Because the return type is Void, the function can only return null, and the engine discards
	 * that result.
	 */
	private Function<T, Void> execution;
	private T executionInput;

	public Map<String, String> getContext() {
		return context;
	}

	public void setContext(Map<String, String> context) {
		this.context = context;
	}

	public Function<T, Void> getExecution() {
		return execution;
	}

	public void setExecution(Function<T, Void> execution) {
		this.execution = execution;
	}

	public T getExecutionInput() {
		return executionInput;
	}

	public void setExecutionInput(T executionInput) {
		this.executionInput = executionInput;
	}
}
