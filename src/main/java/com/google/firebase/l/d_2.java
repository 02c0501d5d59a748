package com.google.firebase.l;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.m.b;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2 implements f {
  /**
   * Every thread this executor creates gets the same fixed name.
   */
  private static final ThreadFactory THREAD_FACTORY =
          r -> new Thread(r, "heartbeat-information-executor");
  private b<g> storageProvider;

  private d_2(Context appContext, Set<e_2> providers) {
    this(
        new Lazy<>(
                () ->
                        g.a(appContext)
        ),
        providers,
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

  d_2(
      b<g> storageProvider,
      Set<e_2> providers,
      Executor executor) {
    this.storageProvider = storageProvider;
  }

  public static Component<f> b() {
    Component.Builder<f> builder =
        Component.builder(f.class);
    builder.add(Dependency.required(Context.class));
    builder.add(Dependency.setOf(e_2.class));
    builder.factory(
        container -> {
          return new d_2(
              container.get(Context.class),
              container.setOf(e_2.class));
        });
    return builder.build();
  }

  @Override
  public f.a a(String heartBeatTag) {
    // The time is read once and passed to both checks, so both decide on the same instant.
    final long currentTime = System.currentTimeMillis();
    boolean shouldSendSdkHeartBeat =
            storageProvider.get().d(heartBeatTag, currentTime);
    boolean shouldSendGlobalHeartBeat =
        storageProvider.get().c(currentTime);

    // Both checks true gives COMBINED. Otherwise the global result wins over the SDK result, and
    // neither gives NONE.
    if (shouldSendSdkHeartBeat && shouldSendGlobalHeartBeat) {
      return f.a.COMBINED;
    } else if (shouldSendGlobalHeartBeat) {
      return f.a.GLOBAL;
    } else if (shouldSendSdkHeartBeat) {
      return f.a.SDK;
    } else {
      return f.a.NONE;
    }
  }
}
