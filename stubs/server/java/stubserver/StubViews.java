/*
 * Stand-in for the clinician API server, which can't be had (stubs/server). This file turns the
 * server's data into the JSON shapes the app reads (network/json/** and model/** field names).
 */
package stubserver;

import stubserver.StubData.*;

import java.util.*;

import static stubserver.StubData.iso;

final class StubViews {

    private final StubData d;
    private final String base;

    StubViews(StubData data, String baseUrl) {
        d = data;
        base = baseUrl;
    }

    /** A JSON object from key/value pairs; null values are left out of the output. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    String media(String path) {
        return base + "media/" + path;
    }

    // ---------------------------------------------------------------- reference data

    Map<String, Object> named(Named n) {
        return obj("id", n.id, "name", n.name, "abbreviation", n.abbreviation);
    }

    Map<String, Object> instructor(StubData.Instructor i) {
        return obj("id", i.id, "name", i.name, "name_without_ending", i.name_without_ending,
                "description", i.description, "instructor_image", media("instructors/" + i.id + ".png"));
    }

    List<Object> categoryGroup(long disciplineId) {
        List<Object> list = new ArrayList<>();
        for (Category c : d.categories) {
            if (!c.disciplines.contains(disciplineId)) continue;
            List<Object> subs = new ArrayList<>();
            for (Named s : c.subcategories) subs.add(obj("id", s.id, "name", s.name));
            list.add(obj("id", c.id, "name", c.name, "subcategories", subs));
        }
        return list;
    }

    /** The rule approving (or holding pending) a course for a state and discipline, or null. */
    AccreditationRule rule(Course c, long discipline, long state) {
        for (AccreditationRule r : d.accreditations) {
            if (r.state == state && r.discipline == discipline && (r.courses.contains(c.id) || r.pending.contains(c.id))) return r;
        }
        return null;
    }

    Map<String, Object> accreditation(Course c, long discipline, long state) {
        AccreditationRule r = rule(c, discipline, state);
        Named st = d.find(d.states, state);
        String stateName = st == null ? "this state" : st.abbreviation;
        boolean approved = r != null && r.courses.contains(c.id), pending = r != null && !approved;
        AccreditingBody b = r == null ? null : d.body(r.body);
        String hours = String.format(Locale.US, "%.1f", c.hours);
        String message = approved ? "Approved by " + b.name + " for " + hours + " " + b.units + "."
                : pending ? "Approval by " + b.name + " is pending in " + stateName + "."
                : "This course is not approved in " + stateName + ".";
        Map<String, Object> m = obj("id", r == null ? 0 : r.body * 100000 + c.id, "countryid", 1, "courseid", c.id,
                "active", approved ? 1 : 0, "approvalstatus", approved ? 1 : pending ? 2 : 0,
                "accreditationid", b == null ? 0 : b.id, "stateid", state, "disciplineid", discipline,
                "accreditation_message", message, "contacthours", approved ? c.hours : 0,
                "statement", approved ? b.certificate_statement : null,
                "course_catalog_statement", approved ? hours + " " + b.units + " approved by " + b.name : message,
                "is_pending", pending, "is_approved", approved);
        if (b != null) {
            m.put("accrediting_body", obj("id", b.id, "name", b.name, "units", b.units, "discipline_id", b.discipline_id,
                    "requirement_hours", b.requirement_hours, "board_id", b.board_id, "state_id", b.state_id,
                    "certificate_statement", b.certificate_statement, "image", media("boards/" + b.id + ".png")));
        }
        return m;
    }

    // ---------------------------------------------------------------- courses

    private String subscriptionMessage(Course c, User u) {
        return c.isCompliance() || (u != null && u.has_subscription) ? null
                : "This course is not included in your subscription.";
    }

    private List<Object> courseInstructors(Course c) {
        List<Object> list = new ArrayList<>();
        for (Long id : c.instructors) {
            StubData.Instructor i = d.instructor(id);
            list.add(obj("id", i.id, "name", i.name, "name_without_ending", i.name_without_ending));
        }
        return list;
    }

    String description(Course c) {
        StringBuilder names = new StringBuilder();
        for (Long id : c.instructors) names.append(names.length() > 0 ? " and " : "").append(d.instructor(id).name_without_ending);
        return names + (c.instructors.size() == 1 ? " presents " : " present ") + c.title.toLowerCase(Locale.US) + " in " + c.modules.size()
                + (c.modules.size() == 1 ? " module" : " modules") + " (" + c.hours + " hours).";
    }

    Map<String, Object> searchCourse(Course c, User u) {
        return obj("id", c.id, "title", c.title, "brief_title", c.title, "hero_image", media("courses/" + c.id + ".png"),
                "image_filepath", media("courses/" + c.id + "-small.png"), "intro_video", c.intro ? "intro" + c.id : "",
                "type", c.type, "active", c.active ? 1 : 0, "course_not_in_sub_message", subscriptionMessage(c, u),
                "instructors", courseInstructors(c));
    }

    Map<String, Object> details(Course c) {
        List<Object> modules = new ArrayList<>();
        int sort = 0;
        for (Module m : c.modules) {
            modules.add(obj("moduleid", m.id, "sortkey", ++sort, "isactive", "Y", "title", m.title,
                    "briefdesc", m.segments.size() + " lessons", "imgfile", media("modules/" + m.id + ".png")));
        }
        return obj("courseid", c.id, "title", c.title, "brief_title", c.title, "isactive", c.active ? "Y" : "N",
                "briefdesc", description(c), "coursedescription", description(c),
                "hero_image", media("courses/" + c.id + ".png"), "intro_video_img", media("thumbs/intro" + c.id + ".png"),
                "intro_video", c.intro ? "intro" + c.id : "", "image_filepath", media("courses/" + c.id + "-small.png"),
                "is_new_release", c.is_new_release, "type", c.type, "published_at", iso(StubData.day(c.published)),
                "sortkey", (int) (c.id % 100), "subscription", c.isCompliance() ? "not_required" : "required",
                "related_discipline_ids", c.disciplines, "instructors", courseInstructors(c), "modules", modules);
    }

    Map<String, Object> segment(Segment s, boolean withHtml) {
        Course c = d.course(s.id / 100);
        Quiz q = s.quiz == null ? null : d.quiz(s.quiz);
        boolean video = s.type.startsWith("video");
        return obj("id", s.id, "title", s.title, "type", s.type, "videofile", video ? "v" + s.id : null,
                "html", withHtml && "html_view".equals(s.type) ? html(c, s) : null,
                "quiz_id", q == null ? 0 : q.id, "numQuestions", q == null ? 0 : q.questions().size(),
                "custom_course_id", "scorm_view".equals(s.type) ? s.id : 0);
    }

    private String html(Course c, Segment s) {
        return "<h1>" + s.title + "</h1><p>Reading for <b>" + c.title + "</b>.</p><p>" + description(c)
                + "</p><p><a href=\"" + base + "pages/courses/" + c.id + "\">Course page</a></p>";
    }

    Map<String, Object> structure(Course c) {
        List<Object> modules = new ArrayList<>();
        for (Module m : c.modules) {
            List<Object> segs = new ArrayList<>();
            for (Segment s : m.segments) segs.add(segment(s, false));
            modules.add(obj("id", m.id, "title", m.title, "segments", segs));
        }
        return obj("id", c.id, "title", c.title, "modules", modules);
    }

    List<Object> slides(Segment s) {
        List<Object> list = new ArrayList<>();
        for (int n = 1; n <= 4; n++) {
            list.add(obj("id", s.id * 10 + n, "img", media("slides/" + s.id + "-" + n + ".png"), "num", n,
                    "segment_id", s.id, "start", (n - 1) * 60, "end", n * 60));
        }
        return list;
    }

    Map<String, Object> video(String token) {
        return obj("file", media("video/" + token + ".m3u8"), "thumbnail", media("thumbs/" + token + ".png"));
    }

    Map<String, Object> position(StudentCourse sc, Position p) {
        return obj("positionid", p.id, "studentcourseid", sc.id, "moduleid", p.moduleId, "segmentid", p.segmentId,
                "position", p.position, "seconds_viewed", p.seconds_viewed, "iscompleted", p.completed ? "Y" : "N",
                "lastvisited", p.lastVisited ? "Y" : "N", "created_at", iso(p.created), "updated_at", iso(p.updated));
    }

    Map<String, Object> start(StudentCourse sc) {
        Course c = d.course(sc.course);
        List<Object> positions = new ArrayList<>();
        for (Position p : sc.positions.values()) positions.add(position(sc, p));
        boolean retake = false;
        for (Segment s : c.segments()) if (s.quiz != null && d.quiz(s.quiz).allow_retake > 0) retake = true;
        return obj("studentcourseid", sc.id, "courseid", c.id, "iscompleted", sc.completedAt != null ? "Y" : "N",
                "perofcompletion", d.percent(sc), "score", d.averageScore(sc), "min_score", c.min_score,
                "can_retake_quiz", retake, "segment_id", c.id, "segment_type", "course",
                "status", sc.completedAt != null ? "completed" : "in_progress", "student_course_positions", positions);
    }

    Map<String, Object> myCourse(StudentCourse sc, User u) {
        Course c = d.course(sc.course);
        return obj("courseid", c.id, "studentcourseid", sc.id, "iscompleted", sc.completedAt != null ? "Y" : "N",
                "perofcompletion", d.percent(sc), "course_not_in_sub_message", subscriptionMessage(c, u),
                "course_details", obj("id", c.id, "title", c.title, "image_filepath", media("courses/" + c.id + "-small.png"),
                        "type", c.type, "active", c.active ? 1 : 0, "instructors", courseInstructors(c)));
    }

    /** A course seen as an LMS track: modules become sections and segments items. */
    Map<String, Object> courseAsTrack(StudentCourse sc) {
        Course c = d.course(sc.course);
        List<Object> sections = new ArrayList<>();
        int sort = 0;
        for (Module m : c.modules) {
            List<Object> items = new ArrayList<>();
            int itemSort = 0;
            for (Segment s : m.segments) {
                Position p = sc.positions.get(s.id);
                boolean done = p != null && p.completed;
                items.add(obj("id", s.id, "type", s.type, "type_id", s.quiz == null ? 0 : d.quiz(s.quiz).id,
                        "sort_key", ++itemSort, "name", s.title, "optional", false,
                        "student_track_item", obj("student_track_item_id", p == null ? 0 : p.id,
                                "completed_at", done ? iso(p.updated) : null, "completion_percentage", done ? 100 : 0)));
            }
            sections.add(obj("id", m.id, "title", m.title, "desc", "", "sort_key", ++sort, "track_items", items));
        }
        return obj("track", obj("id", sc.id, "name", c.title, "description", description(c), "sequential", false,
                "min_score", c.min_score, "track_type_id", 5, "student_track", obj("id", sc.id,
                        "completion_percentage", d.percent(sc), "completed_at", iso(sc.completedAt)), "sections", sections));
    }

    // ---------------------------------------------------------------- quizzes

    private Map<String, Object> question(Attempt a, QuizItem q) {
        List<Object> answers = new ArrayList<>();
        for (Answer c : q.choices) {
            answers.add(obj("id", c.id, "question_id", q.id, "text", c.text, "sort_key", c.sortKey, "correct", c.correct,
                    "reason", q.why));
        }
        return obj("id", q.id, "name", "Question " + q.sortKey, "sort_key", q.sortKey, "encoded_text", q.text,
                "excerpt", q.excerpt == null ? null : q.excerpt.replace("{base}", base), "token", q.token,
                "question_type", q.type, "optional", q.optional, "answered", a.answers.containsKey(q.id), "answers", answers);
    }

    List<Object> quizItems(Attempt a) {
        List<Object> list = new ArrayList<>();
        for (QuizItem item : a.quiz.items) {
            if (item.isGroup()) {
                List<Object> questions = new ArrayList<>();
                for (QuizItem q : item.items) questions.add(question(a, q));
                list.add(obj("item_type", "questiongroup", "quiz_item_details", obj("id", item.id, "name", item.group,
                        "details", item.details, "sort_key", item.sortKey, "answered", false, "questions", questions)));
            } else {
                list.add(obj("item_type", "question", "quiz_item_details", question(a, item)));
            }
        }
        return list;
    }

    Map<String, Object> attemptDetails(Attempt a) {
        List<Object> answers = new ArrayList<>();
        for (List<StoredAnswer> perQuestion : a.answers.values()) {
            for (StoredAnswer s : perQuestion) {
                answers.add(obj("student_question_answer_id", s.id, "question_id", s.questionId, "answer_id", s.answerId,
                        "text", s.text, "correct", Boolean.TRUE.equals(a.correct.get(s.questionId)),
                        "completed_at", iso(s.at), "flagged", 0, "time", 0));
            }
        }
        return obj("id", a.id, "student_quiz_id", a.id, "score", a.score, "num_correct", a.numCorrect,
                "total", a.quiz.questions().size(), "passed", a.passed, "completed_at", iso(a.completedAt),
                "is_completed", a.completedAt != null, "student_question_answers", answers);
    }

    Map<String, Object> quizDetails(Quiz q, Attempt a) {
        return obj("id", q.id, "name", q.name, "description", q.survey ? "Tell us what you think." : "Answer every question.",
                "instructions", q.grade_at_end ? "Your answers are graded when you submit the quiz." : "Each answer is graded as you go.",
                "min_score", q.min_score, "time_limit", 0, "allow_retake", q.allow_retake, "grade_at_end", q.grade_at_end,
                "show_answers", q.show_answers, "show_correct_response", q.show_correct_response, "show_timer", false,
                "single_page", false, "shuffle_questions", q.shuffle, "quiz_items", a == null ? null : quizItems(a));
    }

    /** A course's learning assessment or survey as an LMS track item. */
    Map<String, Object> courseQuizItem(long itemId, String name, Attempt a, Position p) {
        Map<String, Object> sti = obj("student_track_item_id", p == null ? a.id : p.id,
                "completed_at", iso(a.completedAt), "completion_percentage", a.completedAt != null ? 100 : 0,
                "student_track_item_details", attemptDetails(a));
        return obj("id", itemId, "type", a.quiz.survey ? "Survey" : "Quiz", "type_id", a.quiz.id, "sort_key", 1,
                "name", name, "optional", false, "track_item_details", quizDetails(a.quiz, a), "student_track_item", sti);
    }

    // ---------------------------------------------------------------- knowledge tracks

    /** A knowledge-track item; attempt is given for Quiz/Survey item details, null in track lists. */
    Map<String, Object> trackItem(StudentTrack st, TrackItem item, Attempt attempt) {
        ItemState s = d.itemState(st, item.id);
        Map<String, Object> sd = null;
        if (attempt != null) sd = attemptDetails(attempt);
        else if (s.answerId != null) sd = obj();
        if (s.answerId != null) {
            User u = d.user(st.user);
            sd.put("answer_id", s.answerId);
            sd.put("answer_text", s.answerText);
            sd.put("first_name", u.firstname);
            sd.put("last_name", u.lastname);
        }
        Map<String, Object> sti = obj("student_track_item_id", s.id, "completed_at", iso(s.completedAt),
                "completion_percentage", s.percent, "student_track_item_details", sd);
        Map<String, Object> details = obj("id", typeId(item), "name", item.name, "description", item.description);
        Quiz q = item.quiz == null ? null : d.quiz(item.quiz);
        if (q != null) details = quizDetails(q, attempt);
        if (item.token != null) details.put("token", item.token);
        if (item.file_name != null) {
            details.put("file_name", item.file_name);
            details.put("signed_url", media("files/" + item.file_name));
        }
        if (item.date != null) details.put("date", item.date);
        if (item.instructions != null) {
            details.put("instructions", item.instructions);
            details.put("purpose", item.purpose);
            details.put("properties", item.properties);
        }
        if ("Attestation".equals(item.type)) {
            List<Object> answers = new ArrayList<>();
            for (Answer a : item.attestationAnswers) answers.add(obj("id", a.id, "sort_key", (long) a.sortKey, "text", a.text));
            details.put("terms", item.terms);
            details.put("attestation_answers", answers);
        }
        if (item.course != 0) {
            Course c = d.course(item.course);
            List<Object> instructors = new ArrayList<>();
            for (Long id : c.instructors) {
                StubData.Instructor i = d.instructor(id);
                String[] parts = i.name_without_ending.split(" ", 2);
                instructors.add(obj("id", i.id, "first_name", parts[0], "last_name", parts.length > 1 ? parts[1] : "",
                        "description", i.description, "instructor_image", media("instructors/" + i.id + ".png")));
            }
            details.put("course_info", obj("id", c.id, "title", c.title, "description", description(c),
                    "course_type_id", c.isCompliance() ? 2 : 1, "related_discipline_ids", c.disciplines, "instructors", instructors));
            details.put("track", obj("id", c.id, "name", c.title, "description", description(c),
                    "cover_photo", media("courses/" + c.id + ".png")));
        }
        return obj("id", item.id, "type", item.type, "type_id", typeId(item), "sort_key", item.sortKey,
                "thumbnail", media("items/" + item.id + ".png"), "name", item.name, "optional", item.optional,
                "subscription_error_message", item.course == 0 ? null : subscriptionMessage(d.course(item.course), d.user(st.user)),
                "track_item_details", details, "student_track_item", sti);
    }

    long typeId(TrackItem item) {
        if (item.course != 0) return item.course;
        if (item.quiz != null) return d.quiz(item.quiz).id;
        if (item.attestation != 0) return item.attestation;
        return item.id;
    }

    Map<String, Object> track(StudentTrack st) {
        Track t = d.track(st.track);
        List<Object> sections = new ArrayList<>();
        for (Section sec : t.sections) {
            List<Object> items = new ArrayList<>();
            int done = 0;
            for (TrackItem item : sec.items) {
                items.add(trackItem(st, item, null));
                if (d.itemState(st, item.id).completedAt != null) done++;
            }
            sections.add(obj("id", sec.id, "title", sec.title, "desc", sec.desc, "sort_key", sec.sortKey,
                    "student_section", obj("id", sec.id, "completion_percentage", sec.items.isEmpty() ? 100 : done * 100 / sec.items.size()),
                    "track_items", items));
        }
        return obj("track", obj("id", t.id, "name", t.name, "description", t.description, "sequential", t.sequential,
                "min_score", t.min_score, "track_type_id", 1, "published_at", iso(st.createdAt), "cover_photo",
                media("tracks/" + t.id + ".png"), "creator_name", t.creator, "student_track", obj("id", st.id,
                        "completion_percentage", st.percent, "completed_at", iso(st.completedAt), "due_date", iso(st.dueDate)),
                "sections", sections));
    }

    Map<String, Object> trackListItem(StudentTrack st) {
        Track t = d.track(st.track);
        String[] creator = t.creator.split(" ", 2);
        return obj("student_track", obj("id", st.id, "completion_percentage", st.percent, "due_date", iso(st.dueDate),
                        "created_at", iso(st.createdAt), "completion_date", iso(st.completedAt), "student_id", st.user,
                        "track_id", t.id, "viewed", 1),
                "track", obj("id", t.id, "name", t.name, "cover_photo", media("tracks/" + t.id + ".png"),
                        "created_at", iso(st.createdAt), "archived", false, "creator_firstname", creator[0],
                        "creator_lastname", creator.length > 1 ? creator[1] : "", "item_count", (long) t.items().size(),
                        "level", 1L, "node_id", 1L, "published", true, "track_type_id", 1L));
    }
}
