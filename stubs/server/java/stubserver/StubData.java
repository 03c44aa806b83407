/*
 * Stand-in for the clinician API server, which can't be had (stubs/server). This file holds the
 * server's data, loaded from /stubserver/seed.json, and its rules: sign-in checks, password rules,
 * quiz grading, course and knowledge-track progress. Every field is public so a test can read or
 * change the state, e.g. user("pat.normal@example.com").has_subscription = true.
 */
package stubserver;

import com.google.gson.Gson;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.*;
import java.util.*;
import java.util.function.Predicate;

/**
 * Holds the server state as one object that Gson fills from the seed. After parsing, prepare fills
 * in what the seed leaves out: it copies a shared layout's modules into each course that has none
 * of its own, and numbers modules as course id * 10 + index + 1 and segments as course id * 100 +
 * running count, which is why segment(id) finds its course by id / 100. It also turns each quiz
 * answer string into an Answer whose leading "+" marks it correct. Look-ups scan a list and give
 * the first match or null. Quiz tries are Attempts, kept by id and as the current one per
 * trackType:itemId:user key; submit stores answers grouped by question, then grade sets score,
 * pass and completion. Course progress lives in per-segment Positions, and markComplete, reached
 * from evaluateCompletion, completes the matching Course items of that user's tracks, whose
 * percent recomputeTrack derives from the required items.
 */
public class StubData {

    // ---------------------------------------------------------------- seed model

    public static class Named { public long id; public String name, abbreviation; }

    public static class Instructor { public long id; public String name, name_without_ending, description; }

    public static class Category {
        public long id;
        public String name;
        public List<Long> disciplines = new ArrayList<>();
        public List<Named> subcategories = new ArrayList<>();
    }

    public static class AccreditingBody {
        public long id, board_id, discipline_id, state_id, requirement_hours;
        public String name, units, certificate_statement;
    }

    /** Approval of a list of courses by one body for one state and discipline. */
    public static class AccreditationRule {
        public long body, state, discipline;
        public List<Long> courses = new ArrayList<>(), pending = new ArrayList<>();
    }

    public static class Segment { public long id, moduleId; public String type, title, quiz; }

    public static class Module {
        public long id;
        public String title;
        public List<Segment> segments = new ArrayList<>();
    }

    public static class Course {
        public long id;
        public String title, type = "ceu", published, layout;
        public boolean active = true, is_new_release, intro = true;
        public double hours;
        public int min_score = 70;
        public List<Long> disciplines = new ArrayList<>(), subcategories = new ArrayList<>(),
                instructors = new ArrayList<>();
        public List<Module> modules;

        public boolean isCompliance() {
            return "compliance".equals(type);
        }

        public List<Segment> segments() {
            List<Segment> all = new ArrayList<>();
            for (Module m : modules) all.addAll(m.segments);
            return all;
        }

        /** Id of the course's closing survey step, handed out as Start.segment_id. */
        public long surveySegmentId() {
            return id * 100 + 99;
        }
    }

    public static class Answer {
        public long id;
        public String text;
        public boolean correct;
        public int sortKey;
    }

    /** A question, or a group of questions when group is set. */
    public static class QuizItem {
        public int type;
        public String text, why, group, details, excerpt, token;
        public boolean optional;
        public List<String> answers = new ArrayList<>();
        public List<QuizItem> items;
        public long id;
        public int sortKey;
        public List<Answer> choices = new ArrayList<>();

        public boolean isGroup() {
            return group != null;
        }
    }

    public static class Quiz {
        public String key, name;
        public long id;
        public int min_score, allow_retake;
        public boolean grade_at_end, shuffle, survey, show_answers = true, show_correct_response = true;
        public List<QuizItem> items = new ArrayList<>();

        public List<QuizItem> questions() {
            List<QuizItem> all = new ArrayList<>();
            for (QuizItem i : items) {
                if (i.isGroup()) all.addAll(i.items);
                else all.add(i);
            }
            return all;
        }

        public QuizItem question(long id) {
            for (QuizItem q : questions()) if (q.id == id) return q;
            return null;
        }
    }

    public static class TrackItem {
        public long id, course, attestation;
        public String type, name, description, token, file_name, quiz, terms, date, instructions,
                purpose, properties;
        public boolean optional;
        public List<String> answers = new ArrayList<>();
        public int sortKey;
        public List<Answer> attestationAnswers = new ArrayList<>();
    }

    public static class Section {
        public long id;
        public String title, desc;
        public int sortKey;
        public List<TrackItem> items = new ArrayList<>();
    }

    public static class Track {
        public long id;
        public String name, description, creator;
        public boolean sequential;
        public int min_score;
        public List<Section> sections = new ArrayList<>();

        public List<TrackItem> items() {
            List<TrackItem> all = new ArrayList<>();
            for (Section s : sections) all.addAll(s.items);
            return all;
        }
    }

    public static class User {
        public long id, stateid, discipline_id;
        public String email, password, firstname, lastname, discipline_ids, access_code;
        /** The purchase check: false for every seed user, and no endpoint sets it. */
        public boolean has_subscription;
        public boolean has_accepted_terms, locked_out, password_expired, custom_signin;
        public List<String> previous_passwords = new ArrayList<>();
        public int failed_attempts;
        public String reset_code;
        public long reset_code_expires;
        public Date last_login;
    }

    public static class Position {
        public long id, segmentId, moduleId;
        public int position, seconds_viewed;
        public boolean completed, lastVisited;
        public Date created = new Date(), updated = new Date();
    }

    public static class StudentCourse {
        public long id, user, course;
        /** Seed only: how many segments are already completed, and whether the course is done. */
        public int done;
        public boolean complete, surveySubmitted;
        public Date startedAt, completedAt;
        public Map<Long, Position> positions = new LinkedHashMap<>();
    }

    public static class ItemState {
        public long id;
        public Date completedAt;
        public int percent;
        public Long answerId;
        public String answerText;
    }

    public static class StudentTrack {
        public long id, user, track;
        public int due_in_days, created_days_ago;
        public List<Long> done = new ArrayList<>();
        public Date dueDate, createdAt, completedAt;
        public int percent;
        public Map<Long, ItemState> items = new HashMap<>();
    }

    public static class StoredAnswer {
        public long id, questionId, answerId;
        public String text;
        public Date at = new Date();
    }

    /** One student's try at a quiz or survey. */
    public static class Attempt {
        public long id, user, itemId;
        public int trackType;
        public Quiz quiz;
        public Map<Long, List<StoredAnswer>> answers = new LinkedHashMap<>();
        public Map<Long, Boolean> correct = new HashMap<>();
        public int score, numCorrect;
        public boolean passed;
        public Date completedAt;
    }

    /** A piece of the student's quiz submission: LmsStudentQuestionSingleAnswer. */
    public static class SubmittedAnswer { public long answer_id, question_id; public String text; }

    /** A sent e-mail, kept so a test can read the reset code. */
    public static class Mail { public String to, subject, code; }

    // ---------------------------------------------------------------- state

    public String version_status = "good";
    public List<Named> disciplines = new ArrayList<>(), states = new ArrayList<>();
    public List<Instructor> instructors = new ArrayList<>();
    public List<Category> categories = new ArrayList<>();
    public List<AccreditingBody> accrediting_bodies = new ArrayList<>();
    public List<AccreditationRule> accreditations = new ArrayList<>();
    public Map<String, List<Module>> layouts = new HashMap<>();
    public List<Course> courses = new ArrayList<>();
    public List<Quiz> quizzes = new ArrayList<>();
    public String course_survey;
    public List<Track> tracks = new ArrayList<>();
    public List<User> users = new ArrayList<>();
    public List<StudentCourse> student_courses = new ArrayList<>();
    public List<StudentTrack> student_tracks = new ArrayList<>();
    public Map<Long, Attempt> attempts = new HashMap<>();
    /** Current attempt per "trackType:itemId:user". */
    public Map<String, Attempt> currentAttempts = new HashMap<>();
    public List<Mail> outbox = new ArrayList<>();
    public List<String> dictionaryWords = new ArrayList<>(Arrays.asList("password", "welcome", "qwerty",
            "letmein", "clinician", "therapy", "patient", "monkey", "dragon", "sunshine", "football",
            "admin", "summer", "winter", "iloveyou"));
    public int maxFailedAttempts = 5;
    public long nextId = 100000;

    private static final SecureRandom RANDOM = new SecureRandom();

    public static StubData loadSeed() {
        try (Reader r = new InputStreamReader(StubData.class.getResourceAsStream("/stubserver/seed.json"),
                StandardCharsets.UTF_8)) {
            StubData d = new Gson().fromJson(r, StubData.class);
            d.prepare();
            return d;
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read /stubserver/seed.json", e);
        }
    }

    /** Builds modules from layouts, numbers questions and answers, and sets up the seed progress. */
    private void prepare() {
        for (Course c : courses) {
            if (c.modules == null) {
                Gson gson = new Gson();
                c.modules = new ArrayList<>();
                for (Module m : layouts.get(c.layout)) c.modules.add(gson.fromJson(gson.toJson(m), Module.class));
            }
            int s = 0;
            for (int m = 0; m < c.modules.size(); m++) {
                Module mod = c.modules.get(m);
                mod.id = c.id * 10 + m + 1;
                for (Segment seg : mod.segments) {
                    seg.id = c.id * 100 + (++s);
                    seg.moduleId = mod.id;
                }
            }
        }
        for (Quiz q : quizzes) {
            long itemId = q.id * 100;
            int sort = 0;
            for (QuizItem item : q.items) {
                item.id = ++itemId;
                item.sortKey = ++sort;
                if (item.isGroup()) {
                    int inner = 0;
                    for (QuizItem sub : item.items) {
                        sub.id = ++itemId;
                        sub.sortKey = ++inner;
                    }
                }
            }
            for (QuizItem question : q.questions()) {
                int key = 0;
                for (String a : question.answers) {
                    Answer ans = new Answer();
                    ans.id = question.id * 10 + (++key);
                    ans.sortKey = key;
                    ans.correct = a.startsWith("+");
                    ans.text = a.startsWith("+") || a.startsWith("-") ? a.substring(1) : a;
                    question.choices.add(ans);
                }
            }
        }
        for (Track t : tracks) {
            int sort = 0;
            for (Section sec : t.sections) {
                sec.sortKey = ++sort;
                int itemSort = 0;
                for (TrackItem item : sec.items) {
                    item.sortKey = ++itemSort;
                    for (String a : item.answers) {
                        Answer ans = new Answer();
                        ans.id = item.attestation * 10 + item.attestationAnswers.size() + 1;
                        ans.sortKey = item.attestationAnswers.size() + 1;
                        ans.text = a;
                        item.attestationAnswers.add(ans);
                    }
                }
            }
        }
        Date yesterday = daysFromNow(-1);
        for (StudentCourse sc : student_courses) {
            Course c = course(sc.course);
            sc.startedAt = daysFromNow(-30);
            List<Segment> segs = c.segments();
            for (int i = 0; i < segs.size() && i < sc.done; i++) position(sc, segs.get(i)).completed = true;
            if (sc.complete) {
                sc.surveySubmitted = true;
                sc.completedAt = yesterday;
            }
        }
        for (StudentTrack st : student_tracks) {
            st.dueDate = daysFromNow(st.due_in_days);
            st.createdAt = daysFromNow(-st.created_days_ago);
            for (Long itemId : st.done) {
                ItemState state = itemState(st, itemId);
                state.completedAt = yesterday;
                state.percent = 100;
            }
            recomputeTrack(st);
        }
    }

    // ---------------------------------------------------------------- look-ups

    private static <T> T first(List<T> list, Predicate<T> test) {
        for (T t : list) if (test.test(t)) return t;
        return null;
    }
    public User user(String email) {
        return email == null ? null : first(users, u -> u.email.equalsIgnoreCase(email.trim()));
    }
    public User user(long id) {
        return first(users, u -> u.id == id);
    }
    public Course course(long id) {
        return first(courses, c -> c.id == id);
    }
    public Segment segment(long id) {
        Course c = course(id / 100);
        return c == null ? null : first(c.segments(), s -> s.id == id);
    }
    public Quiz quiz(String key) {
        return first(quizzes, q -> q.key.equals(key));
    }
    public Track track(long id) {
        return first(tracks, t -> t.id == id);
    }
    public Named find(List<Named> list, long id) {
        return first(list, n -> n.id == id);
    }
    public Instructor instructor(long id) {
        return first(instructors, i -> i.id == id);
    }
    public AccreditingBody body(long id) {
        return first(accrediting_bodies, b -> b.id == id);
    }
    public StudentCourse studentCourse(long userId, long courseId) {
        return first(student_courses, sc -> sc.user == userId && sc.course == courseId);
    }
    public StudentCourse studentCourseById(long userId, long id) {
        return first(student_courses, sc -> sc.user == userId && sc.id == id);
    }
    public StudentTrack studentTrack(long userId, long id) {
        return first(student_tracks, st -> st.user == userId && st.id == id);
    }

    /** The student's assigned track that holds the given track item, or null. */
    public StudentTrack studentTrackWithItem(long userId, long trackItemId) {
        return first(student_tracks, st -> st.user == userId && trackItem(track(st.track), trackItemId) != null);
    }
    public TrackItem trackItem(Track t, long itemId) {
        return first(t.items(), i -> i.id == itemId);
    }

    public long newId() {
        return ++nextId;
    }

    // ---------------------------------------------------------------- sign-in and passwords

    /** Outcome of a sign-in: user set on success, otherwise err/msg (and resetCode when expired). */
    public static class LoginResult {
        public User user;
        public String err, msg, resetCode;
    }

    public LoginResult login(String email, String password, String accessCode) {
        LoginResult r = new LoginResult();
        User u = null;
        if (email != null && password != null) {
            u = user(email);
        } else if (accessCode != null && !accessCode.isEmpty()) {
            for (User candidate : users) if (accessCode.equals(candidate.access_code)) u = candidate;
        }
        if (u == null) return fail(r, "CredentialsInvalid", "Either email address or password is invalid.");
        if (u.locked_out) return fail(r, "LockedOut", "This account is locked. Reset your password or contact support.");
        if (email != null && !u.password.equals(password)) {
            if (++u.failed_attempts >= maxFailedAttempts) {
                u.locked_out = true;
                return fail(r, "LockedOut", "Too many failed sign-ins. This account is now locked.");
            }
            return fail(r, "CredentialsInvalid", "Either email address or password is invalid.");
        }
        u.failed_attempts = 0;
        if (u.password_expired) {
            r.resetCode = issueResetCode(u);
            return fail(r, "PasswordExpired", "Your password has expired. Choose a new one.");
        }
        u.last_login = new Date();
        r.user = u;
        return r;
    }

    private static LoginResult fail(LoginResult r, String err, String msg) {
        r.err = err;
        r.msg = msg;
        return r;
    }

    public String issueResetCode(User u) {
        u.reset_code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        u.reset_code_expires = System.currentTimeMillis() + 30 * 60 * 1000L;
        return u.reset_code;
    }

    /** Sends the reset e-mail (into the outbox); false when no account has that address. */
    public boolean sendResetEmail(String email) {
        User u = user(email);
        if (u == null) return false;
        Mail m = new Mail();
        m.to = u.email;
        m.subject = "Your password reset code";
        m.code = issueResetCode(u);
        outbox.add(m);
        return true;
    }

    public User userForResetCode(String code) {
        if (code == null || code.trim().isEmpty()) return null;
        for (User u : users) {
            if (code.trim().equals(u.reset_code) && u.reset_code_expires > System.currentTimeMillis()) return u;
        }
        return null;
    }

    /** The ResetPassword flags: true means the rule holds. */
    public Map<String, Object> passwordRules(User u, String pw) {
        String lower = pw == null ? "" : pw.toLowerCase(Locale.US);
        boolean dictionary = true, consecutive = true;
        for (String w : dictionaryWords) if (lower.contains(w)) dictionary = false;
        for (int i = 2; pw != null && i < pw.length(); i++) {
            if (pw.charAt(i) == pw.charAt(i - 1) && pw.charAt(i) == pw.charAt(i - 2)) consecutive = false;
        }
        boolean previous = pw != null && !pw.equals(u.password) && !u.previous_passwords.contains(pw);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("length", pw != null && pw.length() >= 8);
        m.put("lowercase", pw != null && !pw.equals(pw.toUpperCase(Locale.US)));
        m.put("uppercase", pw != null && !pw.equals(pw.toLowerCase(Locale.US)));
        m.put("number", pw != null && pw.matches(".*[0-9].*"));
        m.put("specialCharacter", pw != null && pw.matches(".*[^A-Za-z0-9].*"));
        m.put("consecutiveCharacters", consecutive);
        m.put("dictionaryWord", dictionary);
        m.put("previousPassword", previous);
        return m;
    }

    public void changePassword(User u, String pw) {
        u.previous_passwords.add(u.password);
        u.password = pw;
        u.password_expired = false;
        u.locked_out = false;
        u.failed_attempts = 0;
        u.reset_code = null;
    }

    // ---------------------------------------------------------------- quizzes

    public Attempt currentAttempt(long userId, int trackType, long itemId, Quiz quiz) {
        String key = trackType + ":" + itemId + ":" + userId;
        Attempt a = currentAttempts.get(key);
        if (a == null) a = newAttempt(userId, trackType, itemId, quiz);
        return a;
    }

    public Attempt newAttempt(long userId, int trackType, long itemId, Quiz quiz) {
        Attempt a = new Attempt();
        a.id = newId();
        a.user = userId;
        a.trackType = trackType;
        a.itemId = itemId;
        a.quiz = quiz;
        attempts.put(a.id, a);
        currentAttempts.put(trackType + ":" + itemId + ":" + userId, a);
        return a;
    }

    /**
     * Stores and grades the answers of a submission. Throws IllegalArgumentException for a question
     * or answer that is not in the quiz, IllegalStateException when the attempt is already complete.
     */
    public void submit(Attempt a, List<SubmittedAnswer> submitted) {
        if (a.completedAt != null) throw new IllegalStateException("This attempt is complete; retake the quiz to answer again.");
        Map<Long, List<SubmittedAnswer>> byQuestion = new LinkedHashMap<>();
        for (SubmittedAnswer s : submitted) {
            if (!byQuestion.containsKey(s.question_id)) byQuestion.put(s.question_id, new ArrayList<SubmittedAnswer>());
            byQuestion.get(s.question_id).add(s);
        }
        for (Map.Entry<Long, List<SubmittedAnswer>> e : byQuestion.entrySet()) {
            QuizItem q = a.quiz.question(e.getKey());
            if (q == null) throw new IllegalArgumentException("Question " + e.getKey() + " is not part of this quiz.");
            List<StoredAnswer> stored = new ArrayList<>();
            boolean correct;
            if (q.type == 2) { // true/false: one answer, the text tells whether "true" was chosen
                boolean choseTrue = "1".equals(text(e.getValue().get(0)));
                stored.add(stored(a, q, q.choices.isEmpty() ? 0 : q.choices.get(0).id, choseTrue ? "1" : "0"));
                correct = !q.choices.isEmpty() && q.choices.get(0).correct == choseTrue;
            } else if (q.type == 4) { // free text
                stored.add(stored(a, q, 0, text(e.getValue().get(0))));
                correct = !text(e.getValue().get(0)).trim().isEmpty();
            } else if (q.type == 3) { // sorting: the text is the 1-based place chosen for the answer
                correct = e.getValue().size() == q.choices.size();
                for (SubmittedAnswer s : e.getValue()) {
                    Answer choice = choice(q, s.answer_id);
                    int place;
                    try {
                        place = Integer.parseInt(text(s).trim());
                    } catch (NumberFormatException ex) {
                        throw new IllegalArgumentException("Sorting answers need a number, got '" + s.text + "'.");
                    }
                    stored.add(stored(a, q, choice.id, String.valueOf(place)));
                    correct &= place == choice.sortKey;
                }
            } else { // multiple choice, radio, linear: the text is "1" for a chosen answer
                Set<Long> chosen = new HashSet<>(), right = new HashSet<>();
                for (SubmittedAnswer s : e.getValue()) {
                    Answer choice = choice(q, s.answer_id);
                    boolean marked = !"0".equals(text(s).trim()) && !text(s).trim().isEmpty();
                    stored.add(stored(a, q, choice.id, marked ? "1" : "0"));
                    if (marked) chosen.add(choice.id);
                }
                for (Answer c : q.choices) if (c.correct) right.add(c.id);
                correct = right.isEmpty() ? !chosen.isEmpty() : right.equals(chosen);
            }
            a.answers.put(q.id, stored);
            a.correct.put(q.id, a.quiz.survey || correct);
        }
        grade(a);
    }

    private static String text(SubmittedAnswer s) {
        return s.text == null ? "" : s.text;
    }

    private Answer choice(QuizItem q, long answerId) {
        for (Answer c : q.choices) if (c.id == answerId) return c;
        throw new IllegalArgumentException("Answer " + answerId + " does not belong to question " + q.id + ".");
    }

    private StoredAnswer stored(Attempt a, QuizItem q, long answerId, String text) {
        StoredAnswer s = new StoredAnswer();
        s.id = newId();
        s.questionId = q.id;
        s.answerId = answerId;
        s.text = text;
        return s;
    }

    /** Score = correct questions / all questions; complete once every required question is answered. */
    public void grade(Attempt a) {
        List<QuizItem> questions = a.quiz.questions();
        int correct = 0;
        boolean allAnswered = true;
        for (QuizItem q : questions) {
            if (Boolean.TRUE.equals(a.correct.get(q.id))) correct++;
            boolean required = !a.quiz.survey || !q.optional;
            if (required && !a.answers.containsKey(q.id)) allAnswered = false;
        }
        a.numCorrect = correct;
        a.score = questions.isEmpty() ? 0 : correct * 100 / questions.size();
        a.passed = allAnswered && (a.quiz.survey || a.score >= a.quiz.min_score);
        if (allAnswered && a.completedAt == null) a.completedAt = new Date();
    }

    // ---------------------------------------------------------------- courses

    public StudentCourse enroll(long userId, Course c) {
        StudentCourse sc = studentCourse(userId, c.id);
        if (sc == null) {
            sc = new StudentCourse();
            sc.id = newId();
            sc.user = userId;
            sc.course = c.id;
            sc.startedAt = new Date();
            student_courses.add(sc);
        }
        return sc;
    }

    public Position position(StudentCourse sc, Segment seg) {
        Position p = sc.positions.get(seg.id);
        if (p == null) {
            p = new Position();
            p.id = newId();
            p.segmentId = seg.id;
            p.moduleId = seg.moduleId;
            sc.positions.put(seg.id, p);
        }
        return p;
    }

    public void visit(StudentCourse sc, Segment seg) {
        for (Position p : sc.positions.values()) p.lastVisited = false;
        Position p = position(sc, seg);
        p.lastVisited = true;
        p.updated = new Date();
    }

    /** Completed segments over all segments plus the closing survey; 100 once the course is done. */
    public int percent(StudentCourse sc) {
        if (sc.completedAt != null) return 100;
        List<Segment> segs = course(sc.course).segments();
        int done = 0;
        for (Segment s : segs) if (sc.positions.containsKey(s.id) && sc.positions.get(s.id).completed) done++;
        return done * 100 / (segs.size() + 1);
    }

    /** The learning-assessment attempts of a course, one per assessment segment. */
    public List<Attempt> assessmentAttempts(StudentCourse sc) {
        List<Attempt> list = new ArrayList<>();
        for (Segment s : course(sc.course).segments()) {
            if ("learning_assessment_view".equals(s.type)) list.add(currentAttempt(sc.user, 5, s.id, quiz(s.quiz)));
        }
        return list;
    }

    public int averageScore(StudentCourse sc) {
        List<Attempt> list = assessmentAttempts(sc);
        int sum = 0;
        for (Attempt a : list) sum += a.score;
        return list.isEmpty() ? 0 : sum / list.size();
    }

    /** Marks the course done when every segment is complete, the average passes and the survey is in. */
    public boolean evaluateCompletion(StudentCourse sc) {
        Course c = course(sc.course);
        if (sc.completedAt != null) return true;
        if (!sc.surveySubmitted) return false;
        for (Segment s : c.segments()) if (!sc.positions.containsKey(s.id) || !sc.positions.get(s.id).completed) return false;
        if (!assessmentAttempts(sc).isEmpty() && averageScore(sc) < c.min_score) return false;
        markComplete(sc);
        return true;
    }

    /** Completes the course; the Course items of the student's knowledge tracks follow it. */
    public void markComplete(StudentCourse sc) {
        if (sc.completedAt == null) sc.completedAt = new Date();
        for (StudentTrack st : student_tracks) {
            if (st.user != sc.user) continue;
            for (TrackItem item : track(st.track).items()) {
                if ("Course".equals(item.type) && item.course == sc.course) completeItem(st, item);
            }
        }
    }

    // ---------------------------------------------------------------- knowledge tracks

    public ItemState itemState(StudentTrack st, long itemId) {
        ItemState s = st.items.get(itemId);
        if (s == null) {
            s = new ItemState();
            s.id = st.id * 100000 + itemId % 100000;
            st.items.put(itemId, s);
        }
        return s;
    }

    /** In a sequential track an item is locked when any item before it is not completed. */
    public boolean isLocked(StudentTrack st, TrackItem item) {
        Track t = track(st.track);
        if (!t.sequential) return false;
        for (TrackItem i : t.items()) {
            if (i == item) return false;
            if (itemState(st, i.id).completedAt == null) return true;
        }
        return false;
    }

    public void completeItem(StudentTrack st, TrackItem item) {
        ItemState s = itemState(st, item.id);
        if (s.completedAt == null) s.completedAt = new Date();
        s.percent = 100;
        recomputeTrack(st);
    }

    /** Percent of required items done; the track completes once all required items are done. */
    public void recomputeTrack(StudentTrack st) {
        int required = 0, done = 0;
        Date last = new Date(0);
        for (TrackItem i : track(st.track).items()) {
            if (i.optional) continue;
            required++;
            Date at = itemState(st, i.id).completedAt;
            if (at != null) done++;
            if (at != null && at.after(last)) last = at;
        }
        st.percent = required == 0 ? 100 : done * 100 / required;
        if (done == required && st.completedAt == null) st.completedAt = last;
    }

    // ---------------------------------------------------------------- dates

    public static Date daysFromNow(int days) {
        return new Date(System.currentTimeMillis() + days * 86400000L);
    }

    public static Date day(String ymd) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(ymd + " 12:00");
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date " + ymd, e);
        }
    }

    public static String iso(Date d) {
        if (d == null) return null;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }
}
