/*
 * Describes a course as a tree: the course id and title, its modules, and each module's segments.
 * A segment holds a title and a type string alongside a video file, HTML, quiz id, question count
 * and custom course id. These values are returned unchanged, and nothing here ties any of them to
 * the type.
 */
package com.telvetro.clinician.network.json.v3.courses;

import java.util.List;

public class Structure {

    private long id;
    private String title;
    private List<Module> modules;

    public long getId() {
        return id;
    }

    public List<Module> getModules() {
        return modules;
    }

    public String getTitle() {
        return title;
    }

    public static class Module {
        private long id;
        private String title;
        private List<Segment> segments;

        public long getId() {
            return id;
        }

        public List<Segment> getSegments() {
            return segments;
        }

        public String getTitle() {
            return title;
        }

        public static class Segment {
            private long id;
            private String title;
            private String type;
            private String videofile;
            private String html;
            private long quiz_id;
            /**
             * Unlike the other fields this one is camel case, so its value comes only from a key
             * named numQuestions.
             */
            private int numQuestions;
            private long custom_course_id;

            public String getHtml() {
                return html;
            }

            public long getId() {
                return id;
            }

            public int getNumQuestions() {
                return numQuestions;
            }

            public long getQuiz_id() {
                return quiz_id;
            }

            /**
             * Returns custom_course_id under the name getScormId.
             */
            public long getScormId() {
                return custom_course_id;
            }

            public String getTitle() {
                return title;
            }

            public String getType() {
                return type;
            }

            public String getVideofile() {
                return videofile;
            }
        }

    }


}
