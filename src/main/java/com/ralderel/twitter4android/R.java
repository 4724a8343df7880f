package com.ralderel.twitter4android;

public final class R
{


    public static final class id
    {
    	public static int cancel=2131492959;
    	public static int edit_pin=2131492962;
    	public static int go_to_twitter=2131492960;
    	public static int ok=2131492963;
    	public static int textView=2131492958;
    	public static int textView1=2131492956;
    	public static int textView3=2131492957;
    	public static int textView4=2131492961;
    }


    public static final class layout
    {
    	public static int twitter_authorize=2130903057;
    }


    public static final class string
    {
    	public static int action_add=2131099738;
    	public static int action_audit=2131099744;
    	public static int action_clean=2131099737;
    	public static int action_collect=2131099745;
    	public static int action_count=2131099749;
    	public static int action_decrease=2131099751;
    	public static int action_export=2131099747;
    	public static int action_import=2131099746;
    	public static int action_increase=2131099750;
    	public static int action_publish=2131099736;
    	public static int action_send=2131099739;
    	public static int action_settings=2131099735;
    	public static int action_share=2131099740;
    	public static int action_sync=2131099741;
    	public static int action_view=2131099748;
    	public static int action_vote=2131099742;
    	public static int action_voted=2131099743;
    	public static int activity_event_calendar_label=2131099667;
    	public static int activity_poll_calendar_label=2131099666;
    	public static int advanced_quick_start=2131099668;
    	public static int audit_canceled_votes=2131099719;
    	public static int audit_data_by_ballot=2131099717;
    	public static int audit_data_by_candidate=2131099716;
    	public static int audit_invalid_votes=2131099720;
    	public static int audit_total_votes=2131099721;
    	public static int audit_valid_votes=2131099718;
    	public static int email_builder_cant_resolve_email_app=2131099764;
    	public static int email_builder_error_resolving_email_app=2131099763;
    	public static int email_builder_field_required=2131099758;
    	public static int email_builder_message=2131099756;
    	public static int email_builder_message_hint=2131099757;
    	public static int email_builder_message_required=2131099761;
    	public static int email_builder_name=2131099752;
    	public static int email_builder_name_hint=2131099753;
    	public static int email_builder_name_required=2131099759;
    	public static int email_builder_select_app=2131099762;
    	public static int email_builder_subject=2131099754;
    	public static int email_builder_subject_hint=2131099755;
    	public static int email_builder_subjet_required=2131099760;
    	public static int error_msg_cant_create_data_file=2131099795;
    	public static int error_msg_cant_open_data_file=2131099796;
    	public static int error_msg_counting_votes=2131099800;
    	public static int error_msg_error_collecting_data=2131099797;
    	public static int error_msg_error_importing_data=2131099798;
    	public static int error_msg_error_loading_data=2131099799;
    	public static int error_msg_password_empty=2131099801;
    	public static int event_builder_alerts=2131099727;
    	public static int event_builder_clear=2131099724;
    	public static int event_builder_description=2131099671;
    	public static int event_builder_description_hint=2131099672;
    	public static int event_builder_geo=2131099676;
    	public static int event_builder_geo_hint=2131099677;
    	public static int event_builder_name=2131099669;
    	public static int event_builder_name_hint=2131099670;
    	public static int event_builder_place=2131099674;
    	public static int event_builder_place_hint=2131099675;
    	public static int event_builder_publish=2131099726;
    	public static int event_builder_save=2131099725;
    	public static int event_builder_tags=2131099728;
    	public static int event_builder_time=2131099673;
    	public static int not_yet_implemented=2131099652;
    	public static int notify_keep_text=2131099649;
    	public static int notify_keep_ticker=2131099648;
    	public static int ok=2131099651;
    	public static int opcion_configuracion=2131099665;
    	public static int password_is_empty=2131099775;
    	public static int poll_audit_count_mode=2131099804;
    	public static int poll_ballot_action_audit=2131099707;
    	public static int poll_ballot_action_vote=2131099706;
    	public static int poll_ballot_not_registered=2131099715;
    	public static int poll_ballot_registered_ok=2131099714;
    	public static int poll_ballot_send_title=2131099709;
    	public static int poll_ballot_vote_title=2131099708;
    	public static int poll_build_auditor_name_empty=2131099789;
    	public static int poll_build_duplicate_candidate=2131099792;
    	public static int poll_build_duplicated_name=2131099788;
    	public static int poll_build_error_building_key=2131099791;
    	public static int poll_build_inconsistency_max_zero=2131099779;
    	public static int poll_build_inconsistency_not_enough_candidates=2131099777;
    	public static int poll_build_inconsistency_seats_zero=2131099776;
    	public static int poll_build_inconsistency_swap_min_max=2131099778;
    	public static int poll_build_invalid_pass=2131099786;
    	public static int poll_build_need_auditor=2131099790;
    	public static int poll_build_pass_do_not_match=2131099787;
    	public static int poll_build_pass_need_letter=2131099781;
    	public static int poll_build_pass_need_lowercase=2131099782;
    	public static int poll_build_pass_need_number=2131099784;
    	public static int poll_build_pass_need_uppercase=2131099783;
    	public static int poll_build_pass_too_predictable_pattern=2131099785;
    	public static int poll_build_pass_too_short=2131099780;
    	public static int poll_build_unknown_cipher=2131099794;
    	public static int poll_build_unknown_election_mode=2131099793;
    	public static int poll_builder_auditor_name_hint=2131099696;
    	public static int poll_builder_auditor_pass_hint=2131099697;
    	public static int poll_builder_auditors=2131099695;
    	public static int poll_builder_borda_nauru=2131099685;
    	public static int poll_builder_close=2131099683;
    	public static int poll_builder_description=2131099680;
    	public static int poll_builder_description_hint=2131099681;
    	public static int poll_builder_max=2131099690;
    	public static int poll_builder_min=2131099689;
    	public static int poll_builder_mode=2131099684;
    	public static int poll_builder_name=2131099678;
    	public static int poll_builder_name_hint=2131099679;
    	public static int poll_builder_options=2131099691;
    	public static int poll_builder_options_hint=2131099692;
    	public static int poll_builder_place=2131099693;
    	public static int poll_builder_place_hint=2131099694;
    	public static int poll_builder_plurality_at_large=2131099686;
    	public static int poll_builder_publish_title=2131099774;
    	public static int poll_builder_random=2131099687;
    	public static int poll_builder_seats=2131099688;
    	public static int poll_builder_start=2131099682;
    	public static int poll_builder_tags=2131099698;
    	public static int poll_item_close=2131099700;
    	public static int poll_item_max=2131099705;
    	public static int poll_item_min=2131099704;
    	public static int poll_item_options=2131099701;
    	public static int poll_item_poll_mode=2131099702;
    	public static int poll_item_seats=2131099703;
    	public static int poll_item_start=2131099699;
    	public static int poll_vote_ballot_error=2131099711;
    	public static int poll_vote_cipher_error=2131099710;
    	public static int poll_vote_not_enough_candidates=2131099712;
    	public static int poll_vote_too_many_candidates=2131099713;
    	public static int preferences_about=2131099662;
    	public static int preferences_about_send_email_failed=2131099664;
    	public static int preferences_about_version=2131099663;
    	public static int preferences_alerts_1d_before_title=2131099733;
    	public static int preferences_alerts_1h_before_title=2131099732;
    	public static int preferences_alerts_1m_before_title=2131099731;
    	public static int preferences_alerts_1w_before_title=2131099734;
    	public static int preferences_alerts_category=2131099730;
    	public static int preferences_notification_category=2131099729;
    	public static int preferences_polls_booth_mode_summary=2131099659;
    	public static int preferences_polls_booth_mode_title=2131099658;
    	public static int preferences_polls_close_session_summary=2131099661;
    	public static int preferences_polls_close_session_title=2131099660;
    	public static int preferences_polls_title=2131099657;
    	public static int preferences_subscripcion_title=2131099653;
    	public static int preferences_sync_interval_summary=2131099656;
    	public static int preferences_sync_interval_title=2131099655;
    	public static int preferences_sync_title=2131099654;
    	public static int select_web_browser_chooser_title=2131099805;
    	public static int success_msg_votes_collected=2131099802;
    	public static int success_msg_votes_imported=2131099803;
    	public static int system=2131099650;
    	public static int title_date_format=2131099722;
    	public static int title_time_format=2131099723;
    	public static int twitter_auth_description=2131099765;
    	public static int twitter_auth_enter_pin=2131099772;
    	public static int twitter_auth_enter_pin_here=2131099773;
    	public static int twitter_auth_go_to_twitter=2131099771;
    	public static int twitter_auth_publish_tweets=2131099769;
    	public static int twitter_auth_question=2131099770;
    	public static int twitter_auth_read_timeline_tweets=2131099766;
    	public static int twitter_auth_see_who_you_follow=2131099767;
    	public static int twitter_auth_update_your_profile=2131099768;
    }
}
