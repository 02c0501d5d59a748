/*
 * Provides a Firebase component that reports which heartbeat to send for a given tag. component()
 * registers a factory that takes the Context and the consumer set from the container. The private
 * constructor wraps storage creation in a Lazy, so HeartBeatInfoStorage is only looked up on the
 * first get(). getHeartBeatCode asks that storage two questions at one timestamp and folds the two
 * answers into one HeartBeat value.
 */
package com.google.firebase.heartbeatinfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DefaultHeartBeatInfo implements HeartBeatInfo {
  /**
   * Every thread this executor creates gets the same fixed name.
   */
  private static final ThreadFactory THREAD_FACTORY =
          r -> new Thread(r, "heartbeat-information-executor");
  /**
   * Source of the storage; both checks in getHeartBeatCode call get() on it.
   */
  private Provider<HeartBeatInfoStorage> storageProvider;

  /**
   * The executor has no core threads, at most one thread and an unbounded queue. Tasks therefore
   * run one at a time in order, and the idle thread ends after 30 seconds.
   */
  private DefaultHeartBeatInfo(Context appContext, Set<HeartBeatConsumer> consumers) {
    this(
        new Lazy<>(
                () ->
                        HeartBeatInfoStorage.getInstance(appContext)
        ),
        consumers,
        new ThreadPoolExecutor(
                0,
                1,
                30,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                THREAD_FACTORY
        )
    );
  }

  DefaultHeartBeatInfo(
      Provider<HeartBeatInfoStorage> storageProvider,
      Set<HeartBeatConsumer> consumers,
      Executor executor) {
    this.storageProvider = storageProvider;
  }

  /**
   * Context is required and the consumer set may be empty; the container supplies both to the
   * factory.
   */
  public static Component<HeartBeatInfo> component() {
    Component.Builder<HeartBeatInfo> builder =
        Component.builder(HeartBeatInfo.class);
    builder.add(Dependency.required(Context.class));
    builder.add(Dependency.setOf(HeartBeatConsumer.class));
    builder.factory(
        container -> {
          return new DefaultHeartBeatInfo(
              container.get(Context.class),
              container.setOf(HeartBeatConsumer.class));
        });
    return builder.build();
  }

  /**
   * Example: the SDK check true and the global check false gives SDK; both false gives NONE.
   */
  @Override
  public HeartBeat getHeartBeatCode(String heartBeatTag) {
    // The time is read once and passed to both checks, so both decide on the same instant.
    final long currentTime = System.currentTimeMillis();
    boolean shouldSendSdkHeartBeat =
            storageProvider.get().shouldSendSdkHeartBeat(heartBeatTag, currentTime);
    boolean shouldSendGlobalHeartBeat =
        storageProvider.get().shouldSendGlobalHeartBeat(currentTime);

    // Both checks true gives COMBINED. Otherwise the global result wins over the SDK result, and
    // neither gives NONE.
    if (shouldSendSdkHeartBeat && shouldSendGlobalHeartBeat) {
      return HeartBeat.COMBINED;
    } else if (shouldSendGlobalHeartBeat) {
      return HeartBeat.GLOBAL;
    } else if (shouldSendSdkHeartBeat) {
      return HeartBeat.SDK;
    } else {
      return HeartBeat.NONE;
    }
  }
}
