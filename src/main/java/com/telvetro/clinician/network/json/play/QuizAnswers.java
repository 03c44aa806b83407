/*
 * Builds quiz answer payloads and holds the server reply. Post's constructor is private, so only
 * the nested Choice, TrueFalse, Sort and Text subclasses can create one, and each turns its typed
 * input into the string array answer. Response keeps the status, question type and message array
 * as given.
 */
package com.telvetro.clinician.network.json.play;

@SuppressWarnings("unused")
public class QuizAnswers {
    public static class Post {
        private long segment;
        private int question;
        protected String[] answer;

        public String[] getAnswer() {
            return answer;
        }

        public int getQuestion() {
            return question;
        }

        public long getSegment() {
            return segment;
        }

        private Post(long segment, int question) {
            this.segment = segment;
            this.question = question;
        }
    }

    public static class Response {
        private boolean status;
        private String question_type;
        private Object[][] msg;

        public Response(boolean status, String question_type, Object[][] msg) {
            this.status = status;
            this.question_type = question_type;
            this.msg = msg;
        }

        public Object[][] getMsg() {
            return msg;
        }

        public String getQuestionType() {
            return question_type;
        }

        public boolean isSuccessful() {
            return status;
        }
    }

    /**
     * Writes one "true" or "false" per option in the given order, e.g. (true, false, true) gives
     * ["true","false","true"]; passing no options gives an empty array.
     */
    public static class Choice extends Post {
        public Choice(long segment, int question, boolean... answers) {
            super(segment, question);
            answer = new String[answers.length];

            for (int i = 0; i < answers.length; i++) {
                answer[i] = String.valueOf(answers[i]);
            }
        }
    }

    /**
     * Uses only the first value and adds its negation, so true gives ["true","false"] and false
     * gives ["false","true"]; at least one value must be passed or the indexing throws.
     */
    public static class TrueFalse extends Post {
        public TrueFalse(long segment, int question, boolean... answer) {
            super(segment, question);
            this.answer = new String[] {
                    String.valueOf(answer[0]),
                    String.valueOf(!answer[0])
            };
        }
    }

    /**
     * Keeps the given order, e.g. 3, 1, 2 becomes ["3","1","2"].
     */
    public static class Sort extends Post {
        public Sort(long segment, int question, int... answer) {
            super(segment, question);
            this.answer = new String[answer.length];

            for (int i = 0; i < answer.length; i++) {
                this.answer[i] = String.valueOf(answer[i]);
            }
        }
    }

    public static class Text extends Post {
        public Text(long segment, int question, String answer) {
            super(segment, question);
            this.answer = new String[] { answer };
        }
    }
}
