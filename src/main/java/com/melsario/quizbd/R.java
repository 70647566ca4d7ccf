package com.melsario.quizbd;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int quizbd_logo = 2131165224;

        private drawable() {
        }
    }

    public static final class string {
        public static int default_web_client_id = 2131427354;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_QuizBD = 2131492869;

        private style() {
        }
    }
}
