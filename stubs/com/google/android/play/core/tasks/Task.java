// Stand-in for Play Core's tasks, which no registry serves: a result that the stand-in sets once.
package com.google.android.play.core.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<ResultT> {
    private final List<OnSuccessListener<? super ResultT>> m_Listeners = new ArrayList<>();

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        m_Listeners.add(listener);
        return this;
    }

    public void setResult(ResultT result) {
        for (OnSuccessListener<? super ResultT> listener : m_Listeners)
            listener.onSuccess(result);
    }
}
