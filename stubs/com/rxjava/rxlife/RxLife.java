/*
 * Stand-in for the RxLife library (no registry serves it): binds a subscription to a
 * LifecycleOwner and disposes it when the owner is destroyed.
 */
package com.rxjava.rxlife;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import io.reactivex.Observable;
import io.reactivex.ObservableConverter;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public final class RxLife {
    private RxLife() {
    }

    public static <T> ObservableConverter<T, ObservableLife<T>> as(LifecycleOwner owner) {
        return upstream -> new ObservableLife<>(upstream, owner);
    }

    public static final class ObservableLife<T> {
        private final Observable<T> upstream;
        private final LifecycleOwner owner;

        ObservableLife(Observable<T> upstream, LifecycleOwner owner) {
            this.upstream = upstream;
            this.owner = owner;
        }

        public Disposable subscribe(Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
            Disposable disposable = upstream.subscribe(onNext, onError);
            owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) disposable.dispose();
            });
            return disposable;
        }
    }
}
