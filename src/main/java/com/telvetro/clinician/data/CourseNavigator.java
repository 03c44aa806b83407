/*
 * Tracks a learner's position in a course as a module index and a segment index, and drives the
 * end-of-course score check and survey. loadResources hands CourseLoadCallback to the network
 * manager. When onLoadComplete fires, it stores the course, sets ready, appends a survey holder
 * module if the course does not already end in a survey, and notifies the listener. Most methods
 * read course without a null check, so they must wait until loading has finished. loadScores asks
 * the server whether the scores pass, which leads to requestSurvey, and then applySurvey fills the
 * last segment's quiz under the lock that hasSurveyQuestions also takes.
 */
package com.telvetro.clinician.data;

import android.util.Log;
import android.util.Pair;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.model.Course;
import com.telvetro.clinician.model.Module;
import com.telvetro.clinician.model.Quiz;
import com.telvetro.clinician.model.Segment;
import com.telvetro.clinician.model.Survey;
import com.telvetro.clinician.network.CourseLoader;
import com.telvetro.core.etc.FormatUtils;
import com.telvetro.core.network.ErrorLoggingCallback;

import retrofit2.Response;

public class CourseNavigator {

    private static final String logTag = FormatUtils.buildLogTag(CourseNavigator.class.getSimpleName());

    private long courseId;
    /**
     * Set to true only in onLoadComplete; moveNext, movePrevious and isSurveyNext return false
     * until then.
     */
    private boolean ready = false;
    /**
     * moduleIndex indexes course modules and segmentIndex indexes that module's segments; both
     * start at 0 and are changed only by the move and jump methods.
     */
    private int moduleIndex;
    private int segmentIndex;
    private Course course;
    private CourseNavigationListener listener;
    /**
     * Passed to the network manager by loadResources; its callbacks write course and ready on this
     * navigator and forward events to listener.
     */
    CourseLoadCallback loadCallback;
    /**
     * Makes the empty-quiz check and the quiz replacement in applySurvey one step with respect to
     * hasSurveyQuestions.
     */
    private final Object lock;

    public CourseNavigator(long courseId, CourseNavigationListener listener){

        this.courseId = courseId;
        this.listener = listener;

        moduleIndex = 0;
        segmentIndex = 0;
        loadCallback = new CourseLoadCallback();
        lock = new Object();

    }

    /**
     * Returns null when there are no modules or the last module is empty. For example, with
     * modules of 3 and 2 segments it returns module 1, segment 1.
     */
    private Segment getLastSegment(){

        if(course.getModules().size() == 0) return null;

        //Get last module
        int moduleIdx = course.getModules().size() - 1;

        if(course.getModules().get(moduleIdx).getSegments().size() == 0) return null;

        //Get last module segment
        int segIdx = course.getModules().get(moduleIdx).getSegments().size() - 1;

        return course.getModules().get(moduleIdx).getSegments().get(segIdx);

    }
    private boolean isLastSegmentSurvey(){
        /** Returns true if last segment is a Survey **/

        if(getLastSegment() != null) return Segment.Type.SURVEY.equals(getLastSegment().getType());
        else return false;

    }

    /**
     * A missing Progress is created first so the completed flag has somewhere to live. This does
     * nothing when the last segment is not a survey.
     */
    private void markLastSurveyComplete(){

        if(isLastSegmentSurvey()){

            Segment lastSegment = getLastSegment();
            Segment.Progress progress = lastSegment.getProgress();

            if(progress == null){
                progress = new Segment.Progress();
                lastSegment.setProgress(progress);
            }

            Log.d(logTag, "markSurveyComplete: marking now");
            progress.markCompleted();

        }

    }

    public Course getCourse(){
        return course;
    }

    public int getModuleIndex(){
        return moduleIndex;
    }

    /**
     * Needs a loaded course and valid indices, otherwise the list lookups throw.
     */
    public Segment getCurrentSegment(){
        return course.getModules().get(moduleIndex).getSegments().get(segmentIndex);
    }

    public int getSegmentIndex(){
        return segmentIndex;
    }

    /**
     * Falls back to 0 when the course has no progress; loadScores sends this value to the server.
     */
    public int getMinScore(){

        if(course.getProgress() != null) return course.getProgress().getMinScore();

        return 0;

    }

    public long getCurrentModuleId() {
        return course.getModules().get(moduleIndex).getId();
    }

    String getSurveyTitle(){
        return ClinicianApp.getStringResource(R.string.course_survey_title);
    }

    /**
     * Scans the flattened segments in course order and targets the first one that has no progress
     * or is not completed. Returns false when every segment is complete, or when that segment is
     * already current, because jumpTo refuses a no-op jump.
     */
    public boolean jumpToFirstIncomplete(){
        for (Pair<Module, Segment> moduleSegment : course.getFlatSegmentList()) {
            if (!moduleSegment.second.hasProgress() || !moduleSegment.second.getProgress().isCompleted()) {
                return jumpTo(moduleSegment.first.getId(), moduleSegment.second.getId());
            }
        }
        return false;
    }

    /**
     * Only non-survey segments with a quiz are compared. A score replaces the current pick only
     * when strictly lower, so ties keep the earliest; for example, scores 80, 60, 60 select the
     * second segment.
     */
    public boolean jumpToLowestQuiz() {
        Pair<Module, Segment> lowest = null;
        for (Pair<Module, Segment> moduleSegment : course.getFlatSegmentList()) {
            if (moduleSegment.second.hasQuiz() && moduleSegment.second.getType() != Segment.Type.SURVEY) {
                if (lowest == null) {
                    Log.d(logTag, "JUMP TO LOWEST: First Quiz found: " + moduleSegment.second.getQuiz().getUserScorePercent());
                    lowest = moduleSegment;
                }
                else if (moduleSegment.second.getQuiz().getUserScorePercent() < lowest.second.getQuiz().getUserScorePercent()) {
                    Log.d(logTag, "JUMP TO LOWEST: lower score found: " + moduleSegment.second.getQuiz().getUserScorePercent());
                    lowest = moduleSegment;
                }
                else {
                    Log.d(logTag, "new score not lower: " + moduleSegment.second.getQuiz().getUserScorePercent());
                }
            }
        }
        return jumpTo(lowest.first.getId(), lowest.second.getId());
    }

    public boolean hasIncompleteSegments(){
        return course.hasIncompleteNonSurveySegment();
    }

    /**
     * True if the current module has later segments or any later module exists, e.g. at the last
     * segment of module 0 out of 2 modules.
     */
    public boolean hasNext(){

        boolean moreInModule = segmentIndex < course.getModules().get(moduleIndex).getSegments().size() - 1;
        boolean moreModules = moduleIndex < course.getModules().size() - 1;

        return moreModules || moreInModule;

    }

    public boolean hasPrevious(){ return segmentIndex > 0 || moduleIndex > 0; }

    /**
     * Advances within the module, or else moves to segment 0 of the next module. At the very end
     * it returns false without changing either index. For example, with module 0 holding 3
     * segments, (0,2) becomes (1,0).
     */
    public boolean moveNext(){

        if(course == null || !ready){
            Log.e(logTag, "increment called before we were ready");
            return false;
        }

        if(segmentIndex < course.getModules().get(moduleIndex).getSegments().size() -1 ){
            segmentIndex++;
        }
        else if(moduleIndex < course.getModules().size() -1){
            moduleIndex++;
            segmentIndex = 0;
        }
        else return false;

        return true;
    }

    public boolean isReady(){ return ready; }

    /**
     * Requires a non-null last segment. It is true only for a survey whose progress exists and is
     * completed.
     */
    public boolean isLastSegmentSurveyCompleted(){
        Segment lastSegment = getLastSegment();
        return (Segment.Type.SURVEY.equals(lastSegment.getType()) && lastSegment.hasProgress() &&
                lastSegment.getProgress().isCompleted());
    }

    /**
     * True only when the current segment ends its module and the next module starts with a survey,
     * which is the case just before the holder module appended on load.
     */
    public boolean isSurveyNext(){

        if(course == null || !ready){
            Log.e(logTag, "isSurveyNext called before we were ready");
            return false;
        }

        boolean moreInModule = segmentIndex < course.getModules().get(moduleIndex).getSegments().size() -1;
        if(!moreInModule) {
            int m = moduleIndex + 1;
            return m < course.getModules().size() && Segment.Type.SURVEY.equals(course.getModules().get(m).getSegments().get(0).getType());
        }
        else return false;

    }

    /**
     * Restarts the whole score check, survey chain included.
     */
    public void reloadScores() {
        loadScores();
    }

    /**
     * Tells you if you are at the very start of the course.
     */
    public boolean isAtStart() {
        return (segmentIndex == 0 && moduleIndex == 0);
    }

    /**
     * If the survey questions are already present, this advances at once with no request.
     * Otherwise it fetches the survey by student course id, which requires course progress,
     * applies it, then advances; failures go to onError.
     */
    public void requestSurvey(){

        if(hasSurveyQuestions()) {
            if(listener != null) listener.onAdvance();
        }
        else {
            long studentCourseId = course.getProgress().getStudentCourseId();
            Log.d(logTag, "requesting survey for:" + studentCourseId);

            ClinicianApp.getNetworkManager().getSurvey(studentCourseId, new ErrorLoggingCallback<Survey>() {

                @Override
                public void genericError(ErrorType errorType, String msg) {
                    super.genericError(errorType, msg);
                    Log.e(logTag, "error type:" + errorType + " msg:" + msg);
                    if(listener != null) listener.onError(msg);
                }

                @Override
                public void success(Response<Survey> response) {
                    applySurvey(response.body());
                    Log.d(logTag, "got survey, make sure we have passed the necessary LAs");
                    if(listener != null) listener.onAdvance();
                }
            });
        }

    }

    public boolean isSurveyBlocked() {
        return false;
    }

    /**
     * The holder module appended on load carries an empty Quiz, so this stays false until
     * applySurvey installs the server's questions.
     */
    public boolean hasSurveyQuestions(){

        synchronized (lock) {
            return isLastSegmentSurvey() && !(getLastSegment().getQuiz().getQuestions().isEmpty());
        }

    }

    /**
     * Pending loader, score and survey callbacks check listener for null, so after this they no
     * longer notify anyone.
     */
    public void release() {

        listener = null;
        loadCallback = null;

    }

    /**
     * Creates course progress if it is missing. A course already flagged complete gets 100 and its
     * survey is marked done. Otherwise each completed segment in the flattened list, the appended
     * survey included, adds its share.
     */
    public void updateProgress(){

        if(course.getProgress() == null) course.setProgress(new Course.Progress());

        int percentComplete = 0;

        if( course.getProgress().isComplete() ){

            percentComplete = 100;
            markLastSurveyComplete();

        } else{

            for(Pair<Module,Segment> moduleSegment : course.getFlatSegmentList()) {

                if(moduleSegment.second.getProgress() != null){
                    Log.d(logTag, "updateProgress: segment:" + moduleSegment.second.getProgress().getSegmentId() + " completed:" + moduleSegment.second.getProgress().isCompleted());
                    if (moduleSegment.second.getProgress().isCompleted()) {
                        // The share is truncated per segment. With 3 segments, 100f/3 = 33.33
                        // becomes 33, so two completed segments give 66 and all three give 99.
                        percentComplete += (int) (100f / course.getFlatSegmentList().size());
                    }
                }

            }

        }

        course.getProgress().setPercentComplete(percentComplete);
    }

    /**
     * Steps back within the module; crossing a module boundary lands on the previous module's last
     * segment. For example, (1,0) becomes (0,2) when module 0 has 3 segments.
     */
    public boolean movePrevious() {

        if(course == null || !ready){
            Log.e(logTag, "decrement called before we were ready");
            return false;
        }

        if(segmentIndex > 0 ){
            segmentIndex--;
        }
        else if(moduleIndex > 0){
            moduleIndex--;
            segmentIndex = course.getModules().get(moduleIndex).getSegments().size() - 1;
        }
        else return false;

        return true;

    }

    /**
     * Only starts the load; ready and course stay unset until CourseLoadCallback.onLoadComplete
     * runs.
     */
    public void loadResources() {
        ClinicianApp.getNetworkManager().loadAllCourseResources(courseId, loadCallback);

        // loading finishes asynchronously and results in a listener update.
    }

    /**
     * Returns false when no module with moduleId contains a segment with segmentId.
     */
    public boolean isSurveySegment(long moduleId, long segmentId) {

        for(int m = 0; m < course.getModules().size(); m++) {

            if (moduleId == course.getModules().get(m).getId()) {

                Module module = course.getModules().get(m);

                for (int s = 0; s < module.getSegments().size(); s++) {

                    if (segmentId == module.getSegments().get(s).getId()) {

                        return Segment.Type.SURVEY.equals(course.getModules().get(m).getSegments().get(s).getType());

                    }

                }

            }

        }

        return false;

    }

    /**
     * Returns true only when the indices actually change. Modules are scanned in order, and a
     * matching module without the segment lets the search continue to later modules.
     */
    public boolean jumpTo(long moduleId, long segmentId) {
        boolean indexSet = false;

        for(int m = 0; m < course.getModules().size(); m++) {

            if (moduleId == course.getModules().get(m).getId()) {

                Module module = course.getModules().get(m);

                for (int s = 0; s < module.getSegments().size(); s++) {

                    // The current position is excluded, so jumping to where the learner already is
                    // reports false.
                    if (segmentId == module.getSegments().get(s).getId() && !(m == moduleIndex && s == segmentIndex)) {

                        indexSet = true;
                        moduleIndex = m;
                        segmentIndex = s;

                        break;

                    }

                }

            }

            // Stops the outer loop as soon as the indices are set.
            if (indexSet) break;

        }

        return indexSet;

    }

    /**
     * Receives loader events for this navigator; every listener call is skipped once release has
     * cleared listener.
     */
    class CourseLoadCallback implements CourseLoader.ProgressCallbacks {

        @Override
        public void onLoadComplete(Course loaded) {
            course = loaded;
            // Set before the survey holder is appended and before the listener is told, so the
            // listener can navigate right away.
            ready = true;

            // A course that does not end in a survey, including one with no segments, gets a
            // survey holder module with an empty quiz. Later survey logic can then rely on a
            // survey last segment that has a quiz.
            if(!isLastSegmentSurvey()){
                Module module = Module.createSurveyHolder(getSurveyTitle());
                module.getSegments().get(0).setQuiz(new Quiz());
                course.getModules().add(module);
                // The flattened list must be rebuilt so that jumps and progress counting see the
                // appended module.
                course.invalidateFlatSegmentList();
            }
            if(listener != null) listener.onCourseLoaded();

        }

        @Override
        public void onLoadingUpdate(int completed, int remaining, boolean totalsConsolidated, String lastUrl) {
            if(listener != null) listener.onProgressUpdate(completed, remaining, totalsConsolidated, lastUrl);
        }

        @Override
        public void onUnrecoverableError(ErrorLoggingCallback.ErrorType errorType) {
            // The two overloads forward to the matching listener overloads; only the second passes
            // the message on.
            Log.e(logTag, "Failed loading Course - " + errorType);
            if(listener != null) listener.onUnrecoverableError(errorType);
        }

        @Override
        public void onUnrecoverableError(ErrorLoggingCallback.ErrorType errorType, String msg) {
            Log.e(logTag, "Failed loading Course - " + errorType);
            if(listener != null) listener.onUnrecoverableError(errorType, msg);
        }

    }

    /**
     * The server judges the average score against getMinScore, which is 0 when the course has no
     * progress. Requires the course progress to be set in order to read the student course id.
     */
    public void loadScores() {

        // Throws if course progress is null, since the student course id comes from it.
        long studentCourseId = course.getProgress().getStudentCourseId();
        Log.d(logTag, "requesting scores for:" + studentCourseId);

        ClinicianApp.getNetworkManager().getScores((long) getMinScore(), studentCourseId, new ErrorLoggingCallback<Boolean>() {

            @Override
            public void genericError(ErrorType errorType, String msg) {
                super.genericError(errorType, msg);
                Log.e(logTag, "error type:" + errorType + " msg:" + msg);
                if(listener != null) listener.onError(msg);
            }

            @Override
            public void success(Response<Boolean> response) {

                boolean passed = response.body();

                // A passing result leads on to the survey, which may advance immediately;
                // otherwise the listener is told that retakes are needed.
                if(passed){
                    Log.d(logTag, "avg score at or above above min, request survey");
                    requestSurvey();
                }
                else{
                    Log.d(logTag, "avg score below min, notify retakes required");
                    if(listener != null) listener.onRetakesRequired();
                }

            }

        });

    }

    /**
     * Replaces the quiz only when the last segment is a survey with no questions yet, so a
     * repeated response never overwrites questions already installed.
     */
    private void applySurvey(Survey s){

        Segment surveySegment = getLastSegment();

        synchronized (lock){

            if(Segment.Type.SURVEY.equals(surveySegment.getType()) && surveySegment.getQuiz().getQuestions().isEmpty()) {
                surveySegment.setQuiz(s.getQuiz());
                surveySegment.setStudentQuizId(s.getStudentQuizId());
            }
            else Log.e(logTag, "already have survey questions, ignoring...");

        }

    }

    /**
     * onAdvance fires once survey questions are available; onRetakesRequired fires when the server
     * reports that the scores fail the minimum.
     */
    public interface CourseNavigationListener{

        void onCourseLoaded();
        void onAdvance();
        void onProgressUpdate(int completed, int remaining, boolean totalsConsolidated, String lastUrl);
        void onError(String msg);
        void onUnrecoverableError(ErrorLoggingCallback.ErrorType errorType, String msg);
        void onUnrecoverableError(ErrorLoggingCallback.ErrorType errorType);
        void onRetakesRequired();

    }

}
