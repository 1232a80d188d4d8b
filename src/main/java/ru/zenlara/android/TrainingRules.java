/*
 * Derives each lesson's training progress from a session log and a curriculum whose lessons list
 * prerequisites. Sessions are held newest first, so status reads the latest outcome and current
 * streak while everReady looks for any past streak; missingBasics and availableStep walk
 * prerequisites to the first workable lesson, which recommendation then ranks by status.
 */
package ru.zenlara.android;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TrainingRules {
    public enum Status { NEW, SIMPLIFY, HELPED, CONFIRM, READY }

    public record Session(String lesson, String day, String outcome, long timestamp) {}
    public record Lesson(String id, String skill, List<String> requires) {}

    private final List<Session> sessions;
    private final Map<String, Lesson> lessons;

    public TrainingRules(List<Session> oldestFirst, Map<String, Lesson> lessons) {
        sessions = new ArrayList<>(oldestFirst);
        // Sorting by timestamp descending puts the newest session first whatever the input order;
        // equal timestamps keep their input order because List.sort is stable.
        sessions.sort(Comparator.comparingLong(Session::timestamp).reversed());
        this.lessons = lessons;
    }

    public Status status(String lesson) {
        var own = sessions.stream().filter(s -> s.lesson().equals(lesson)).toList();
        if (own.isEmpty()) return Status.NEW;
        var first = own.get(0).outcome();
        if (first.equals("simplify")) return Status.SIMPLIFY;
        if (first.equals("helped")) return Status.HELPED;
        // Only the unbroken newest run of independent sessions counts, and same-day sessions add
        // one entry: independent on B, independent on B, then helped on A gives {B} and CONFIRM.
        var days = new HashSet<String>();
        for (var session : own) {
            if (!session.outcome().equals("independent")) break;
            days.add(session.day());
        }
        return days.size() >= 2 ? Status.READY : Status.CONFIRM;
    }

    /** True when some run of independent sessions spans at least two different days. */
    public boolean everReady(String lesson) {
        String streakDay = null;
        for (var session : sessions) {
            if (!session.lesson().equals(lesson)) continue;
            if (!session.outcome().equals("independent")) {
                // A non-independent session breaks the current streak.
                streakDay = null;
                continue;
            }
            // Two adjacent independent sessions of one run on different days prove that the run
            // spans at least two days.
            if (streakDay != null && !streakDay.equals(session.day())) return true;
            streakDay = session.day();
        }
        return false;
    }

    /** Direct prerequisites that are not ready yet or still miss basics of their own. */
    public List<String> missingBasics(String lesson) { return missingBasics(lesson, new HashSet<>()); }
    private List<String> missingBasics(String lesson, Set<String> path) {
        var config = lessons.get(lesson);
        if (config == null) return List.of();
        // The set holds the lessons on the current chain, so meeting one again means the requires
        // lists loop back.
        if (!path.add(lesson)) throw new IllegalArgumentException("Curriculum cycle");
        var missing = new ArrayList<String>();
        for (var dependency : config.requires()) {
            if (!lessons.containsKey(dependency)) throw new IllegalArgumentException("Unknown prerequisite");
            // Each branch gets its own copy of the path, so a prerequisite reached by two sibling
            // routes is not taken for a cycle.
            if (status(dependency) != Status.READY || !missingBasics(dependency, new HashSet<>(path)).isEmpty()) {
                missing.add(dependency);
            }
        }
        return missing;
    }

    public String availableStep(String lesson) {
        var missing = missingBasics(lesson);
        // Descends through the first missing prerequisite until reaching a lesson whose direct
        // prerequisites are all in place.
        return missing.isEmpty() ? lesson : availableStep(missing.get(0));
    }

    public String recommendation(List<String> skillQueue) {
        var steps = skillQueue.stream().map(this::availableStep).distinct().toList();
        // READY steps are never picked by priority; they come back only through the fallback
        // below.
        for (var priority : List.of(Status.SIMPLIFY, Status.HELPED, Status.CONFIRM, Status.NEW)) {
            for (var lesson : steps) if (status(lesson) == priority) return lesson;
        }
        return steps.isEmpty() ? null : steps.get(0);
    }

    public Set<String> learned() {
        var result = new HashSet<String>();
        // everReady keeps a lesson learned even after later non-independent sessions.
        for (var id : lessons.keySet()) if (everReady(id)) result.add(id);
        return result;
    }

    public int branches() {
        var result = new HashSet<String>();
        for (var id : learned()) result.add(lessons.get(id).skill());
        return result.size();
    }

    public int level() {
        var skills = new HashSet<String>();
        int withPrerequisite = 0;
        for (var id : learned()) {
            skills.add(lessons.get(id).skill());
            if (!lessons.get(id).requires().isEmpty()) withPrerequisite++;
        }
        if (skills.size() == 4 && withPrerequisite >= 4) return 4;
        if (skills.size() >= 2 && withPrerequisite >= 1) return 3;
        return learned().isEmpty() ? 1 : 2;
    }
}
