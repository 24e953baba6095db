// Stand-in for ML Kit image labeling (com.google.mlkit:image-labeling), which no served registry
// has, and whose on-device model can't be had. The labeler finds no labels in any image unless
// setFoundLabels tells it which labels the next images hold; it then reports those that reach the
// options' confidence threshold, as a completed Task.
package com.google.mlkit.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ImageLabeling {
    private static List<ImageLabel> foundLabels = Collections.emptyList();

    private ImageLabeling() {
    }

    public static void setFoundLabels(List<ImageLabel> labels) {
        foundLabels = labels == null ? Collections.<ImageLabel>emptyList() : new ArrayList<>(labels);
    }

    public static ImageLabeler getClient(final ImageLabelerOptions options) {
        return new ImageLabeler() {
            private boolean closed;

            @Override
            public Task<List<ImageLabel>> process(InputImage image) {
                if (closed) {
                    return Tasks.forException(new IllegalStateException("labeler closed"));
                }
                List<ImageLabel> labels = new ArrayList<>();
                for (ImageLabel label : foundLabels) {
                    if (label.getConfidence() >= options.getConfidenceThreshold()) {
                        labels.add(label);
                    }
                }
                return Tasks.forResult(labels);
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
