/*
 * Builds request URLs by adding fixed paths to apiHost, which comes from the implemented
 * ApiConstants interface. Each nested interface holds one url constant.
 */
package com.ali.babasecurity.privacyknight.net;

import com.ali.babasecurity.dispatch.ApiConstants;

public final class ApiEndpoints implements ApiConstants {

    public interface SplashConfUrl {
        /**
         * The splash, activity and official version requests share this path and are told apart by
         * their name parameter.
         */
        String url = apiHost + "/api/conf/comm_conf.do";
    }

    public interface ActivityConfUrl {
        String url = apiHost + "/api/conf/comm_conf.do";
    }
    public interface VersionConfUrl {
        String url = apiHost + "/api/vcs/version_conf.do";
    }
    public interface OfficialVersionUrl {
        String url = apiHost + "/api/conf/comm_conf.do";
    }
    public interface AppReportUrl {
        String url = apiHost + "/api/report/app_report.do";
    }
    public interface SkinUrl {
        String url = apiHost + "/api/conf/skin.do";
    }
    public interface FeedbackUrl {
        String url = apiHost + "/api/report/user_feedback.do";
    }
}
