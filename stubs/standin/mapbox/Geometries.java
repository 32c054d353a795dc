package standin.mapbox;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.GeometryCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Mapbox's native renderer (libmapbox-gl): reading GeoJSON geometries and testing
 * them against a place on screen, as its feature queries do. Screen places come from a
 * projection function (latitude, longitude to logical pixels).
 */
final class Geometries {
    interface Projector {
        double[] toScreen(double lat, double lon);
    }

    private Geometries() {
    }

    static Geometry fromJson(String json) {
        String type = com.google.gson.JsonParser.parseString(json).getAsJsonObject().get("type").getAsString();
        switch (type) {
            case "Point": return Point.fromJson(json);
            case "MultiPoint": return MultiPoint.fromJson(json);
            case "LineString": return LineString.fromJson(json);
            case "MultiLineString": return MultiLineString.fromJson(json);
            case "Polygon": return Polygon.fromJson(json);
            case "MultiPolygon": return MultiPolygon.fromJson(json);
            default: return GeometryCollection.fromJson(json);
        }
    }

    /** Every point of the geometry, as lines (a point is a line of one). */
    static List<List<Point>> lines(Geometry geometry) {
        List<List<Point>> lines = new ArrayList<>();
        if (geometry instanceof Point) {
            lines.add(Collections.singletonList((Point) geometry));
        } else if (geometry instanceof MultiPoint) {
            for (Point p : ((MultiPoint) geometry).coordinates()) {
                lines.add(Collections.singletonList(p));
            }
        } else if (geometry instanceof LineString) {
            lines.add(((LineString) geometry).coordinates());
        } else if (geometry instanceof MultiLineString) {
            lines.addAll(((MultiLineString) geometry).coordinates());
        } else if (geometry instanceof Polygon) {
            lines.addAll(((Polygon) geometry).coordinates());
        } else if (geometry instanceof MultiPolygon) {
            for (List<List<Point>> polygon : ((MultiPolygon) geometry).coordinates()) {
                lines.addAll(polygon);
            }
        } else if (geometry instanceof GeometryCollection) {
            for (Geometry g : ((GeometryCollection) geometry).geometries()) {
                lines.addAll(lines(g));
            }
        }
        return lines;
    }

    private static List<List<List<Point>>> polygons(Geometry geometry) {
        List<List<List<Point>>> polygons = new ArrayList<>();
        if (geometry instanceof Polygon) {
            polygons.add(((Polygon) geometry).coordinates());
        } else if (geometry instanceof MultiPolygon) {
            polygons.addAll(((MultiPolygon) geometry).coordinates());
        } else if (geometry instanceof GeometryCollection) {
            for (Geometry g : ((GeometryCollection) geometry).geometries()) {
                polygons.addAll(polygons(g));
            }
        }
        return polygons;
    }

    /** True when the geometry lies within tolerance of the box (left, top, right, bottom), or covers it. */
    static boolean hits(Geometry geometry, Projector projector, double left, double top, double right, double bottom, double tolerance) {
        if (geometry == null) {
            return false;
        }
        double cx = (left + right) / 2, cy = (top + bottom) / 2;
        for (List<List<Point>> polygon : polygons(geometry)) {
            boolean in = false;
            for (int r = 0; r < polygon.size(); r++) {
                boolean inRing = inRing(polygon.get(r), projector, cx, cy);
                in = r == 0 ? inRing : in && !inRing;
            }
            if (in) {
                return true;
            }
        }
        for (List<Point> line : lines(geometry)) {
            double[] previous = null;
            for (Point p : line) {
                double[] s = projector.toScreen(p.latitude(), p.longitude());
                if (distanceToBox(s[0], s[1], left, top, right, bottom) <= tolerance) {
                    return true;
                }
                if (previous != null && segmentNear(previous, s, cx, cy, tolerance + Math.max(right - left, bottom - top) / 2)) {
                    return true;
                }
                previous = s;
            }
        }
        return false;
    }

    private static double distanceToBox(double x, double y, double left, double top, double right, double bottom) {
        double dx = Math.max(0, Math.max(left - x, x - right));
        double dy = Math.max(0, Math.max(top - y, y - bottom));
        return Math.hypot(dx, dy);
    }

    private static boolean segmentNear(double[] a, double[] b, double x, double y, double tolerance) {
        double dx = b[0] - a[0], dy = b[1] - a[1];
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / len2));
        return Math.hypot(a[0] + t * dx - x, a[1] + t * dy - y) <= tolerance;
    }

    private static boolean inRing(List<Point> ring, Projector projector, double x, double y) {
        boolean in = false;
        int n = ring.size();
        double[][] s = new double[n][];
        for (int i = 0; i < n; i++) {
            s[i] = projector.toScreen(ring.get(i).latitude(), ring.get(i).longitude());
        }
        for (int i = 0, j = n - 1; i < n; j = i++) {
            if ((s[i][1] > y) != (s[j][1] > y) && x < (s[j][0] - s[i][0]) * (y - s[i][1]) / (s[j][1] - s[i][1]) + s[i][0]) {
                in = !in;
            }
        }
        return in;
    }
}
