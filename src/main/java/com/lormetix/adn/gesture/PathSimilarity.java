package com.lormetix.adn.gesture;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class PathSimilarity {
    public static float symmetricSimilarity(List<PointF> path, List<PointF> targetPath, boolean symmetric) {
        float similarity = similarity(path, targetPath);
        if (!symmetric) {
            return similarity;
        }
        // Reverses the caller's list in place, so it stays reversed after this returns.
        Collections.reverse(path);
        float reversedSimilarity = similarity(path, targetPath);
        return Math.max(similarity, reversedSimilarity);
    }

    /**
     * Compute the similarity between two point paths
     *
     * @param path       sequence of points user drawn during gesture
     * @param targetPath sequence of points user must draw to match the goal
     * @return the cosine similarity of the resampled paths, or -1 if a path is null
     */
    public static float similarity(List<PointF> path, List<PointF> targetPath) {
        if (path == null || targetPath == null) {
            return -1;
        }
        // Normalize to a maximum of 20 points
        int count = Math.min(path.size(), targetPath.size());
        // A count of 0 or 1 makes resample return the inputs unchanged. An empty path then throws
        // in toDeltas.
        if (count >= 20) {
            count = 20;
        }
        return resampledSimilarity(path, targetPath, count);
    }

    public static float resampledSimilarity(List<PointF> gesturePoints,
                                            List<PointF> templatePoints, int count) {
        List<PointF> gps = resample(gesturePoints, count);
        List<PointF> tps = resample(templatePoints, count);
        // Compare the step-to-step deltas of both paths
        float[] deltaGestureTraces = toDeltas(gps);
        float[] deltaTemplateTraces = toDeltas(tps);
        return cosineSimilarity(deltaGestureTraces, deltaTemplateTraces);
    }

    public static List<PointF> resample(List<PointF> points, int n) {
        // Returns the same list, not a copy.
        if (n <= 1 || n == points.size()) {
            return points;
        }
        int N = points.size();
        PointF prevPoint = points.get(0);
        double length = 0F;
        for (int i = 1; i < N; i++) {
            length += distance(prevPoint, points.get(i));
            prevPoint = points.get(i);
        }

        // Step size along the path to acquire the new sequence points
        double step = length / (n - 1);
        // For example, a path length of 90 with n = 10 gives a step of 10.
        List<PointF> gestureTraces = resampleByDistance(points, step);
        // Rounding can leave the last sample short, so the final input point is appended. If the
        // sizes still differ, cosineSimilarity returns -1.
        if (gestureTraces.size() < n) {
            PointF lastPoint = points.get(N - 1);
            gestureTraces.add(new PointF(lastPoint.x, lastPoint.y));
        }
        return gestureTraces;
    }

    public static List<PointF> resampleByDistance(List<PointF> path, double step) {
        int N = path.size();
        // If the total step is under 1 unit, the input is returned unchanged, which can leave it
        // with more than n points.
        if (N <= 1 || step < 1.0D) {
            return path;
        }
        List<PointF> resampledPath = new ArrayList();
        PointF startingPoint = path.get(0);
        resampledPath.add(new PointF(startingPoint.x, startingPoint.y));
        double newPointLength = 0.0D;
        PointF endPoint = startingPoint;

        for (int i = 1; i < N; ++i) {
            PointF vertex = path.get(i);
            double distance = Math.hypot(vertex.x - endPoint.x, vertex.y - endPoint.y);
            double carriedLength = newPointLength;
            newPointLength += distance;

            // If the new point lies on this segment
            while (newPointLength >= step) {
                // This is an exact floating-point match; any other value places an interpolated
                // point.
                if (newPointLength == step) {// The vertex is exactly right
                    endPoint = new PointF(vertex.x, vertex.y);
                    newPointLength = 0.0D;
                } else {
                    // Place the new point on this segment
                    double ratio = (step - carriedLength) / distance;
                    double x = endPoint.x + ratio * (vertex.x - endPoint.x);
                    double y = endPoint.y + ratio * (vertex.y - endPoint.y);
                    endPoint = new PointF((float) x, (float) y);
                    newPointLength -= step;
                    // A further point on this segment is measured from the one just placed.
                    distance -= step - carriedLength;
                    carriedLength = 0;
                }
                resampledPath.add(endPoint);
            }
            // The next segment is measured from this vertex.
            endPoint = vertex;
        }
        return resampledPath;
    }

    public static float distance(PointF p1, PointF p2) {
        return (float) Math.hypot(p1.x - p2.x, p1.y - p2.y);
    }

    public static float cosineSimilarity(float[] a1, float[] a2) {
        // -1 marks mismatched or empty input, the same value exactly opposite paths produce.
        // All-zero deltas give NaN (0/0).
        if (a1.length != a2.length || a1.length == 0 || a2.length == 0) {
            return -1;
        }
        double c0 = 0, m1 = 0, m2 = 0;
        for (int i = 0; i < a1.length; i++) {
            c0 += a1[i] * a2[i];
            m1 += Math.pow(a1[i], 2);
            m2 += Math.pow(a2[i], 2);
        }
        // Lies in [-1, 1]. For example, deltas (1,0) and (0,1) give 0.
        return (float) (c0 / (Math.sqrt(m1) * Math.sqrt(m2)));
    }

    public static float[] toDeltas(List<PointF> vectors) {
        // The first pair stays 0 because the first point has no predecessor. For example,
        // (0,0),(3,4) gives [0,0,3,4].
        float[] deltas = new float[vectors.size() * 2];
        deltas[0] = 0;
        deltas[1] = 0;

        for (int i = 1; i < vectors.size(); i += 1) {
            deltas[i * 2] = vectors.get(i).x - vectors.get(i - 1).x;
            deltas[i * 2 + 1] = vectors.get(i).y - vectors.get(i - 1).y;
        }
        return deltas;
    }
}
