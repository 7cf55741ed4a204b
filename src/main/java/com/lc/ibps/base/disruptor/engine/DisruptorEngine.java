/*
 * Runs queued tasks on one background daemon thread through an LMAX Disruptor ring buffer. Spring
 * calls start after construction and shutdown before disposal, and publishEvent may be called from
 * any thread between those two calls. The handler takes the DisruptorModel out of each slot,
 * clears the slot, and runs the task with the model's MDC map installed, logging any failure
 * instead of stopping the consumer.
 */
package com.lc.ibps.base.disruptor.engine;

import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

import com.lc.ibps.base.disruptor.model.DisruptorModel;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.EventTranslatorOneArg;
import com.lmax.disruptor.TimeoutException;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.lmax.disruptor.util.DaemonThreadFactory;

/**
 * 异步执行引擎：任务放入 Disruptor 环形队列，由消费线程带着任务的 MDC 上下文执行。
 */
@Component
public class DisruptorEngine {

	private static final Logger LOG = LoggerFactory.getLogger(DisruptorEngine.class);

	/** 环形队列大小（2 的幂） */
	private static final int RING_SIZE = 1024;
	/** 关闭时等待队列排空的秒数 */
	private static final long SHUTDOWN_SECONDS = 10L;

	/**
	 * Copies the model reference into a preallocated slot, so no event object is created per
	 * publish.
	 */
	private static final EventTranslatorOneArg<ModelEvent, DisruptorModel<?>> TRANSLATOR =
			(event, sequence, model) -> event.model = model;

	private Disruptor<ModelEvent> disruptor;

	@PostConstruct
	public void start() {
		// The MULTI producer type allows several threads to publish at once, and the blocking wait
		// strategy parks the consumer instead of spinning while the ring is empty.
		disruptor = new Disruptor<ModelEvent>(ModelEvent::new, RING_SIZE, DaemonThreadFactory.INSTANCE,
				ProducerType.MULTI, new BlockingWaitStrategy());
		// With a single handler, tasks run one at a time in the order they were published.
		EventHandler<ModelEvent> handler = (event, sequence, endOfBatch) -> handle(event);
		disruptor.handleEventsWith(handler);
		disruptor.start();
	}

	@PreDestroy
	public void shutdown() {
		if (disruptor == null) {
			return;
		}
		try {
			// Waits up to 10 seconds for queued tasks to drain; on timeout, halt stops the
			// consumer and any tasks still queued are not run.
			disruptor.shutdown(SHUTDOWN_SECONDS, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			LOG.warn("disruptor shutdown timeout, halt.");
			disruptor.halt();
		}
	}

	/** 任务推上队列 */
	public void publishEvent(DisruptorModel<?> model) {
		// When all 1024 slots are taken, this waits in the caller until the consumer frees one.
		disruptor.getRingBuffer().publishEvent(TRANSLATOR, model);
	}

	private void handle(ModelEvent event) {
		DisruptorModel<?> model = event.model;
		// Clearing the slot lets the model be garbage collected instead of staying alive until the
		// slot is reused.
		event.model = null;
		if (model == null || model.getExecution() == null) {
			return;
		}
		try {
			if (model.getContext() != null) {
				MDC.setContextMap(model.getContext());
			}
			execute(model);
		} catch (Throwable e) {
			// Catching Throwable keeps one failing task from stopping the consumer thread.
			LOG.error("disruptor execution failed:", e);
		} finally {
			// The MDC is cleared after every task, so one task's context never carries into the
			// next.
			MDC.clear();
		}
	}

	private static <T> void execute(DisruptorModel<T> model) {
		// The generic helper binds T, so the input matches the function's parameter type without a
		// cast.
		model.getExecution().apply(model.getExecutionInput());
	}

	/** 队列槽位 */
	private static final class ModelEvent {
		private DisruptorModel<?> model;
	}
}
