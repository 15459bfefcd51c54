package com.bratalix.mobile;

public final class R {


    public static final class anim {

        public static final int end_rotate=2130968576;

        public static final int fade=2130968577;

        public static final int hold=2130968578;

        public static final int progress_round=2130968579;

        public static final int settingswindow_in_anim=2130968580;

        public static final int settingswindow_out_anim=2130968581;

        public static final int slide_left_in=2130968582;

        public static final int slide_left_out=2130968583;

        public static final int slide_right_in=2130968584;

        public static final int slide_right_out=2130968585;

        public static final int start_rotate=2130968586;

        public static final int common_push_left_out=2130968587;

        public static final int common_push_right_in=2130968588;
    }


    public static final class array {

        public static final int statuses=2131099648;
    }


    public static final class attr {


        public static final int audio_icon_algin=2130771968;


        public static final int enableLoad=2130771970;


        public static final int enableRefresh=2130771969;


        public static final int swipeActionLeft=2130771979;


        public static final int swipeActionRight=2130771980;


        public static final int swipeAnimationTime=2130771972;


        public static final int swipeBackView=2130771977;


        public static final int swipeCloseAllItemsWhenMoveList=2130771975;


        public static final int swipeDrawableChecked=2130771981;


        public static final int swipeDrawableUnchecked=2130771982;


        public static final int swipeFrontView=2130771976;


        public static final int swipeMode=2130771978;


        public static final int swipeOffsetLeft=2130771973;


        public static final int swipeOffsetRight=2130771974;


        public static final int swipeOpenOnLongPress=2130771971;
    }


    public static final class color {


        public static final int bg=2131165185;


        public static final int black=2131165190;


        public static final int black_light=2131165191;


        public static final int black_light1=2131165192;


        public static final int btn_status_tx=2131165195;


        public static final int card_bg=2131165230;


        public static final int chat_audio_text_color=2131165215;


        public static final int chat_text_name_color=2131165212;


        public static final int class_list_item_normal=2131165208;


        public static final int class_list_item_pressed=2131165209;


        public static final int el_contact_bg=2131165197;


        public static final int gray=2131165196;


        public static final int gray_line=2131165218;


        public static final int grid_background=2131165211;


        public static final int lv_msg_divier=2131165193;


        public static final int msg_chat_view_bg=2131165217;


        public static final int msg_content=2131165210;


        public static final int none=2131165194;


        public static final int notice_tab_selected=2131165213;


        public static final int skin_text1=2131165220;


        public static final int skin_text10=2131165229;


        public static final int skin_text2=2131165221;


        public static final int skin_text3=2131165222;


        public static final int skin_text4=2131165223;


        public static final int skin_text5=2131165224;


        public static final int skin_text6=2131165225;


        public static final int skin_text7=2131165226;


        public static final int skin_text8=2131165227;


        public static final int skin_text9=2131165228;


        public static final int status_bg=2131165186;


        public static final int status_text=2131165187;


        public static final int status_text_gray=2131165188;


        public static final int status_text_green=2131165189;


        public static final int tab_title_text_color=2131165216;


        public static final int text_change_pwd=2131165198;


        public static final int text_disturb=2131165199;


        public static final int text_info_title=2131165201;


        public static final int text_info_velue=2131165202;


        public static final int text_praise_blue=2131165200;


        public static final int title_red_color=2131165214;


        public static final int tv_name=2131165206;


        public static final int tv_notice_content=2131165204;


        public static final int tv_red=2131165205;


        public static final int tv_send_finished=2131165219;


        public static final int tv_text=2131165207;


        public static final int view_info_line=2131165203;


        public static final int white=2131165184;
    }


    public static final class dimen {


        public static final int bottom_tab_height=2131296259;


        public static final int btn_height=2131296263;


        public static final int card_head_height=2131296265;


        public static final int card_head_width=2131296264;


        public static final int card_item_text=2131296266;


        public static final int chat_face_size=2131296257;


        public static final int chat_small_face_size=2131296258;


        public static final int main_item_text_size=2131296261;


        public static final int msg_delete_item_width=2131296256;


        public static final int parent_notice_item_height=2131296262;


        public static final int setting_item_height=2131296260;
    }


    public static final class drawable {


        public static final int app_list_corner_round=2130837504;


        public static final int app_list_corner_round_bottom=2130837505;


        public static final int app_list_corner_round_top=2130837506;


        public static final int app_list_corner_shape=2130837507;


        public static final int arrow_blue_down=2130837508;


        public static final int arrow_blue_right=2130837509;


        public static final int attention_icon=2130837510;


        public static final int audio_defaault=2130837511;


        public static final int audio_notice_play_left_animate_01=2130837512;


        public static final int audio_notice_play_left_animate_02=2130837513;


        public static final int audio_notice_play_left_animate_03=2130837514;


        public static final int audio_notice_playl=2130837515;


        public static final int audio_play_left_animate_01=2130837516;


        public static final int audio_play_left_animate_02=2130837517;


        public static final int audio_play_left_animate_03=2130837518;


        public static final int audio_play_right_animate_01=2130837519;


        public static final int audio_play_right_animate_02=2130837520;


        public static final int audio_play_right_animate_03=2130837521;


        public static final int audio_playl=2130837522;


        public static final int audio_playn=2130837523;


        public static final int audio_playn_animate_01=2130837524;


        public static final int audio_playn_animate_02=2130837525;


        public static final int audio_playn_animate_03=2130837526;


        public static final int audio_playr=2130837527;


        public static final int audio_sendding=2130837528;


        public static final int audio_sending_animate_01=2130837529;


        public static final int audio_sending_animate_02=2130837530;


        public static final int audio_sending_animate_03=2130837531;


        public static final int audio_sending_animate_04=2130837532;


        public static final int audio_sending_animate_05=2130837533;


        public static final int audio_sending_animate_06=2130837534;


        public static final int audio_sending_animate_07=2130837535;


        public static final int audio_sending_animate_08=2130837536;


        public static final int audio_sending_animate_09=2130837537;


        public static final int audio_sending_animate_10=2130837538;


        public static final int audio_sending_animate_11=2130837539;


        public static final int audio_sending_animate_12=2130837540;


        public static final int audio_sending_animate_13=2130837541;


        public static final int audio_sending_animate_14=2130837542;


        public static final int audio_sending_animate_15=2130837543;


        public static final int background_corner_round=2130837544;


        public static final int bg_notice_receiver=2130837545;


        public static final int btn_add_contact_normal=2130837546;


        public static final int btn_add_contact_pressed=2130837547;


        public static final int btn_add_contact_selector=2130837548;


        public static final int btn_add_image_normal=2130837549;


        public static final int btn_add_normal=2130837550;


        public static final int btn_add_pressed=2130837551;


        public static final int btn_add_pressed10=2130837552;


        public static final int btn_add_pressed2=2130837553;


        public static final int btn_add_pressed3=2130837554;


        public static final int btn_add_pressed4=2130837555;


        public static final int btn_add_pressed5=2130837556;


        public static final int btn_add_pressed6=2130837557;


        public static final int btn_add_pressed7=2130837558;


        public static final int btn_add_pressed8=2130837559;


        public static final int btn_add_pressed9=2130837560;


        public static final int btn_add_selector=2130837561;


        public static final int btn_add_selector10=2130837562;


        public static final int btn_add_selector2=2130837563;


        public static final int btn_add_selector3=2130837564;


        public static final int btn_add_selector4=2130837565;


        public static final int btn_add_selector5=2130837566;


        public static final int btn_add_selector6=2130837567;


        public static final int btn_add_selector7=2130837568;


        public static final int btn_add_selector8=2130837569;


        public static final int btn_add_selector9=2130837570;


        public static final int btn_audio_input_normal=2130837571;


        public static final int btn_audio_input_pressed=2130837572;


        public static final int btn_audio_input_selector=2130837573;


        public static final int btn_audio_normal=2130837574;


        public static final int btn_audio_pressed=2130837575;


        public static final int btn_audio_pressed10=2130837576;


        public static final int btn_audio_pressed2=2130837577;


        public static final int btn_audio_pressed3=2130837578;


        public static final int btn_audio_pressed4=2130837579;


        public static final int btn_audio_pressed5=2130837580;


        public static final int btn_audio_pressed6=2130837581;


        public static final int btn_audio_pressed7=2130837582;


        public static final int btn_audio_pressed8=2130837583;


        public static final int btn_audio_pressed9=2130837584;


        public static final int btn_audio_selector=2130837585;


        public static final int btn_audio_selector10=2130837586;


        public static final int btn_audio_selector2=2130837587;


        public static final int btn_audio_selector3=2130837588;


        public static final int btn_audio_selector4=2130837589;


        public static final int btn_audio_selector5=2130837590;


        public static final int btn_audio_selector6=2130837591;


        public static final int btn_audio_selector7=2130837592;


        public static final int btn_audio_selector8=2130837593;


        public static final int btn_audio_selector9=2130837594;


        public static final int btn_carma_selector=2130837595;


        public static final int btn_color=2130837596;


        public static final int btn_comment_normal=2130837597;


        public static final int btn_comment_selector=2130837598;


        public static final int btn_delete_normal=2130837599;


        public static final int btn_delete_pressed=2130837600;


        public static final int btn_delete_selector=2130837601;


        public static final int btn_edit_bg=2130837602;


        public static final int btn_edit_selector=2130837603;


        public static final int btn_editor_selector=2130837604;


        public static final int btn_expression_normal=2130837605;


        public static final int btn_expression_pressed=2130837606;


        public static final int btn_expression_pressed10=2130837607;


        public static final int btn_expression_pressed2=2130837608;


        public static final int btn_expression_pressed3=2130837609;


        public static final int btn_expression_pressed4=2130837610;


        public static final int btn_expression_pressed5=2130837611;


        public static final int btn_expression_pressed6=2130837612;


        public static final int btn_expression_pressed7=2130837613;


        public static final int btn_expression_pressed8=2130837614;


        public static final int btn_expression_pressed9=2130837615;


        public static final int btn_face_selector=2130837616;


        public static final int btn_face_selector10=2130837617;


        public static final int btn_face_selector2=2130837618;


        public static final int btn_face_selector3=2130837619;


        public static final int btn_face_selector4=2130837620;


        public static final int btn_face_selector5=2130837621;


        public static final int btn_face_selector6=2130837622;


        public static final int btn_face_selector7=2130837623;


        public static final int btn_face_selector8=2130837624;


        public static final int btn_face_selector9=2130837625;


        public static final int btn_identity_normal=2130837626;


        public static final int btn_identity_pressed=2130837627;


        public static final int btn_identity_selector=2130837628;


        public static final int btn_info_normal=2130837629;


        public static final int btn_info_pressed=2130837630;


        public static final int btn_info_selector=2130837631;


        public static final int btn_inroom_color=2130837632;


        public static final int btn_key_normal=2130837633;


        public static final int btn_key_normal10=2130837634;


        public static final int btn_key_normal2=2130837635;


        public static final int btn_key_normal3=2130837636;


        public static final int btn_key_normal4=2130837637;


        public static final int btn_key_normal5=2130837638;


        public static final int btn_key_normal6=2130837639;


        public static final int btn_key_normal7=2130837640;


        public static final int btn_key_normal8=2130837641;


        public static final int btn_key_normal9=2130837642;


        public static final int btn_key_pressed=2130837643;


        public static final int btn_login_bg_normal=2130837644;


        public static final int btn_login_bg_pressed=2130837645;


        public static final int btn_login_normal=2130837646;


        public static final int btn_login_pressed=2130837647;


        public static final int btn_login_selector=2130837648;


        public static final int btn_menu_normal=2130837649;


        public static final int btn_menu_pressed=2130837650;


        public static final int btn_menu_selector=2130837651;


        public static final int btn_msg_image_normal=2130837652;


        public static final int btn_msg_image_normal10=2130837653;


        public static final int btn_msg_image_normal2=2130837654;


        public static final int btn_msg_image_normal3=2130837655;


        public static final int btn_msg_image_normal4=2130837656;


        public static final int btn_msg_image_normal5=2130837657;


        public static final int btn_msg_image_normal6=2130837658;


        public static final int btn_msg_image_normal7=2130837659;


        public static final int btn_msg_image_normal8=2130837660;


        public static final int btn_msg_image_normal9=2130837661;


        public static final int btn_msg_image_pressed=2130837662;


        public static final int btn_msg_image_selector=2130837663;


        public static final int btn_msg_image_selector10=2130837664;


        public static final int btn_msg_image_selector2=2130837665;


        public static final int btn_msg_image_selector3=2130837666;


        public static final int btn_msg_image_selector4=2130837667;


        public static final int btn_msg_image_selector5=2130837668;


        public static final int btn_msg_image_selector6=2130837669;


        public static final int btn_msg_image_selector7=2130837670;


        public static final int btn_msg_image_selector8=2130837671;


        public static final int btn_msg_image_selector9=2130837672;


        public static final int btn_msg_photo_normal=2130837673;


        public static final int btn_msg_photo_normal10=2130837674;


        public static final int btn_msg_photo_normal2=2130837675;


        public static final int btn_msg_photo_normal3=2130837676;


        public static final int btn_msg_photo_normal4=2130837677;


        public static final int btn_msg_photo_normal5=2130837678;


        public static final int btn_msg_photo_normal6=2130837679;


        public static final int btn_msg_photo_normal7=2130837680;


        public static final int btn_msg_photo_normal8=2130837681;


        public static final int btn_msg_photo_normal9=2130837682;


        public static final int btn_msg_photo_pressed=2130837683;


        public static final int btn_msg_photo_selector=2130837684;


        public static final int btn_msg_photo_selector10=2130837685;


        public static final int btn_msg_photo_selector2=2130837686;


        public static final int btn_msg_photo_selector3=2130837687;


        public static final int btn_msg_photo_selector4=2130837688;


        public static final int btn_msg_photo_selector5=2130837689;


        public static final int btn_msg_photo_selector6=2130837690;


        public static final int btn_msg_photo_selector7=2130837691;


        public static final int btn_msg_photo_selector8=2130837692;


        public static final int btn_msg_photo_selector9=2130837693;


        public static final int btn_msg_send_normal=2130837694;


        public static final int btn_msg_send_pressed=2130837695;


        public static final int btn_msg_send_selector=2130837696;


        public static final int btn_photo_normal=2130837697;


        public static final int btn_photo_selector=2130837698;


        public static final int btn_red_info_normal=2130837699;


        public static final int btn_red_info_pressed=2130837700;


        public static final int btn_red_info_selector=2130837701;


        public static final int btn_search_normal=2130837702;


        public static final int btn_search_pressed=2130837703;


        public static final int btn_search_selector=2130837704;


        public static final int btn_titl_edit_normal=2130837705;


        public static final int btn_title_left_111111111111=2130837706;


        public static final int btn_title_left_22222222222222=2130837707;


        public static final int btn_title_left_normal=2130837708;


        public static final int btn_title_left_pressed=2130837709;


        public static final int btn_title_left_pressed10=2130837710;


        public static final int btn_title_left_pressed2=2130837711;


        public static final int btn_title_left_pressed3=2130837712;


        public static final int btn_title_left_pressed4=2130837713;


        public static final int btn_title_left_pressed5=2130837714;


        public static final int btn_title_left_pressed6=2130837715;


        public static final int btn_title_left_pressed7=2130837716;


        public static final int btn_title_left_pressed8=2130837717;


        public static final int btn_title_left_pressed9=2130837718;


        public static final int btn_title_left_selector=2130837719;


        public static final int btn_title_left_selector10=2130837720;


        public static final int btn_title_left_selector2=2130837721;


        public static final int btn_title_left_selector3=2130837722;


        public static final int btn_title_left_selector4=2130837723;


        public static final int btn_title_left_selector5=2130837724;


        public static final int btn_title_left_selector6=2130837725;


        public static final int btn_title_left_selector7=2130837726;


        public static final int btn_title_left_selector8=2130837727;


        public static final int btn_title_left_selector9=2130837728;


        public static final int btn_title_photo_normal=2130837729;


        public static final int btn_title_right_normal=2130837730;


        public static final int btn_title_right_pressed1=2130837731;


        public static final int btn_title_right_pressed10=2130837732;


        public static final int btn_title_right_pressed2=2130837733;


        public static final int btn_title_right_pressed3=2130837734;


        public static final int btn_title_right_pressed4=2130837735;


        public static final int btn_title_right_pressed5=2130837736;


        public static final int btn_title_right_pressed6=2130837737;


        public static final int btn_title_right_pressed7=2130837738;


        public static final int btn_title_right_pressed8=2130837739;


        public static final int btn_title_right_pressed9=2130837740;


        public static final int btn_title_right_selector=2130837741;


        public static final int btn_title_right_selector10=2130837742;


        public static final int btn_title_right_selector2=2130837743;


        public static final int btn_title_right_selector3=2130837744;


        public static final int btn_title_right_selector4=2130837745;


        public static final int btn_title_right_selector5=2130837746;


        public static final int btn_title_right_selector6=2130837747;


        public static final int btn_title_right_selector7=2130837748;


        public static final int btn_title_right_selector8=2130837749;


        public static final int btn_title_right_selector9=2130837750;


        public static final int button_text_selector=2130837751;


        public static final int button_text_selector10=2130837752;


        public static final int button_text_selector2=2130837753;


        public static final int button_text_selector3=2130837754;


        public static final int button_text_selector4=2130837755;


        public static final int button_text_selector5=2130837756;


        public static final int button_text_selector6=2130837757;


        public static final int button_text_selector7=2130837758;


        public static final int button_text_selector8=2130837759;


        public static final int button_text_selector9=2130837760;


        public static final int card_gray_bg=2130837761;


        public static final int card_head=2130837762;


        public static final int card_icon=2130837763;


        public static final int card_white_bg=2130837764;


        public static final int cb_login=2130837765;


        public static final int cb_setting=2130837766;


        public static final int cb_status=2130837767;


        public static final int checkbox_checked=2130837768;


        public static final int checkbox_normal=2130837769;


        public static final int child_marking_hint=2130837770;


        public static final int child_marking_icon=2130837771;


        public static final int class_icon=2130837772;


        public static final int class_item_selector=2130837773;


        public static final int class_one_icon=2130837774;


        public static final int class_three_icon=2130837775;


        public static final int class_two_icon=2130837776;


        public static final int comment_blue_icon=2130837777;


        public static final int comment_icon=2130837778;


        public static final int contact_logged_on_recently=2130837779;


        public static final int contact_no_activated=2130837780;


        public static final int copy_bg=2130837781;


        public static final int corner_round_text_background=2130837782;


        public static final int cursor_image=2130837783;


        public static final int cursor_image10=2130837784;


        public static final int cursor_image2=2130837785;


        public static final int cursor_image3=2130837786;


        public static final int cursor_image4=2130837787;


        public static final int cursor_image5=2130837788;


        public static final int cursor_image6=2130837789;


        public static final int cursor_image7=2130837790;


        public static final int cursor_image8=2130837791;


        public static final int cursor_image9=2130837792;


        public static final int default_head=2130837793;


        public static final int default_img=2130837794;


        public static final int dialog_btn_info_normal=2130837795;


        public static final int dialog_btn_info_pressed=2130837796;


        public static final int dialog_btn_info_selector=2130837797;


        public static final int edit_bg=2130837798;


        public static final int edit_msg_bg=2130837799;


        public static final int emo_01weixiao=2130837800;


        public static final int emo_02piezui=2130837801;


        public static final int emo_03se=2130837802;


        public static final int emo_04tianrandai=2130837803;


        public static final int emo_05deyi=2130837804;


        public static final int emo_06kuqi=2130837805;


        public static final int emo_07haixiu=2130837806;


        public static final int emo_08bizui=2130837807;


        public static final int emo_09guilian=2130837808;


        public static final int emo_10qinqin=2130837809;


        public static final int emo_11maimeng=2130837810;


        public static final int emo_12fennu=2130837811;


        public static final int emo_13tiaopi=2130837812;


        public static final int emo_14ciya=2130837813;


        public static final int emo_15mihu=2130837814;


        public static final int emo_16zhuakuang=2130837815;


        public static final int emo_17wuyu=2130837816;


        public static final int emo_18jingxia=2130837817;


        public static final int emo_19outu=2130837818;


        public static final int emo_20koubi=2130837819;


        public static final int emo_21bishi=2130837820;


        public static final int emo_22shengqi=2130837821;


        public static final int emo_23guzhang=2130837822;


        public static final int emo_24juezui=2130837823;


        public static final int emo_25kunle=2130837824;


        public static final int emo_26tanqi=2130837825;


        public static final int emo_27dihan=2130837826;


        public static final int emo_28buhuiba=2130837827;


        public static final int emo_29ye=2130837828;


        public static final int emo_30touxiao=2130837829;


        public static final int emo_31daxiao=2130837830;


        public static final int emo_32zhouma=2130837831;


        public static final int emo_33huaixiao=2130837832;


        public static final int emo_34daku=2130837833;


        public static final int emo_35yiwen=2130837834;


        public static final int emo_36keai=2130837835;


        public static final int emo_37zaijian=2130837836;


        public static final int emo_38qiangda=2130837837;


        public static final int emo_39ruo=2130837838;


        public static final int emo_40woshou=2130837839;


        public static final int emo_41ok=2130837840;


        public static final int emo_42shengli=2130837841;


        public static final int emo_43meiguihua=2130837842;


        public static final int emo_44diaoxie=2130837843;


        public static final int emo_45hongchun=2130837844;


        public static final int emo_46xin=2130837845;


        public static final int emo_47xinsui=2130837846;


        public static final int emo_48dangao=2130837847;


        public static final int emo_delete=2130837848;


        public static final int emo_grid_view_selector=2130837849;


        public static final int fans_icon=2130837850;


        public static final int favorite_icon=2130837851;


        public static final int fly_icon=2130837852;


        public static final int friend_icon=2130837853;


        public static final int gray_identity_check_box_checked=2130837854;


        public static final int gray_identity_check_box_normal=2130837855;


        public static final int green_identity_check_box_checked=2130837856;


        public static final int green_identity_check_box_normal=2130837857;


        public static final int grid_checked_nomal=2130837858;


        public static final int grid_checked_selected=2130837859;


        public static final int head_boy=2130837860;


        public static final int head_boy_big=2130837861;


        public static final int head_girl=2130837862;


        public static final int head_girl_big=2130837863;


        public static final int ic_notice_detail_content=2130837864;


        public static final int ic_serach=2130837865;


        public static final int ic_serach_bg=2130837866;


        public static final int ic_serach_cancel=2130837867;


        public static final int ic_skin_selecte=2130837868;


        public static final int ic_skin_selecte1=2130837869;


        public static final int ic_skin_selecte10=2130837870;


        public static final int ic_skin_selecte2=2130837871;


        public static final int ic_skin_selecte3=2130837872;


        public static final int ic_skin_selecte4=2130837873;


        public static final int ic_skin_selecte5=2130837874;


        public static final int ic_skin_selecte6=2130837875;


        public static final int ic_skin_selecte7=2130837876;


        public static final int ic_skin_selecte8=2130837877;


        public static final int ic_skin_selecte9=2130837878;


        public static final int ic_talk_bg2=2130837879;


        public static final int ic_talk_bg3=2130837880;


        public static final int ic_talk_bg4=2130837881;


        public static final int ic_talk_bg5=2130837882;


        public static final int ic_talk_bg6=2130837883;


        public static final int ic_talk_bg7=2130837884;


        public static final int ic_talk_selecte=2130837885;


        public static final int ic_talk_selecte1=2130837886;


        public static final int ic_talk_selecte2=2130837887;


        public static final int ic_talk_selecte3=2130837888;


        public static final int ic_talk_selecte4=2130837889;


        public static final int ic_talk_selecte5=2130837890;


        public static final int ic_talk_selecte6=2130837891;


        public static final int ic_talk_selecte7=2130837892;


        public static final int ic_title_skin10=2130837893;


        public static final int ic_title_skin9=2130837894;


        public static final int identity_bottom=2130837895;


        public static final int identity_check_box_checked=2130837896;


        public static final int identity_check_box_normal=2130837897;


        public static final int identity_top=2130837898;


        public static final int image_loading=2130837899;


        public static final int image_loading_01=2130837900;


        public static final int image_loading_02=2130837901;


        public static final int image_loading_03=2130837902;


        public static final int image_loading_04=2130837903;


        public static final int image_loading_05=2130837904;


        public static final int image_loading_06=2130837905;


        public static final int image_loading_07=2130837906;


        public static final int image_loading_08=2130837907;


        public static final int image_loading_09=2130837908;


        public static final int image_loading_10=2130837909;


        public static final int image_loading_11=2130837910;


        public static final int image_loading_12=2130837911;


        public static final int image_loading_13=2130837912;


        public static final int image_loading_14=2130837913;


        public static final int image_loading_15=2130837914;


        public static final int image_loading_bg=2130837915;


        public static final int ll_tabsetting_bg=2130837916;


        public static final int login_bg=2130837917;


        public static final int login_car=2130837918;


        public static final int login_child=2130837919;


        public static final int login_icon=2130837920;


        public static final int login_top=2130837921;


        public static final int logo=2130837922;


        public static final int main_logo=2130837923;


        public static final int msg_audio_dot=2130837924;


        public static final int msg_audio_record=2130837925;


        public static final int msg_cancel_send=2130837926;


        public static final int msg_item_selector=2130837927;


        public static final int msg_name_bg=2130837928;


        public static final int msg_new_num_bg=2130837929;


        public static final int msg_receive_bg=2130837930;


        public static final int msg_send_bg=2130837931;


        public static final int msg_send_cancel_bg=2130837932;


        public static final int msg_sendding=2130837933;


        public static final int msg_sending_animate_01=2130837934;


        public static final int msg_sending_animate_02=2130837935;


        public static final int msg_sending_animate_03=2130837936;


        public static final int msg_sending_animate_04=2130837937;


        public static final int msg_sending_animate_05=2130837938;


        public static final int msg_sending_animate_06=2130837939;


        public static final int msg_sending_animate_07=2130837940;


        public static final int msg_sending_animate_08=2130837941;


        public static final int msg_sending_animate_09=2130837942;


        public static final int msg_sending_animate_10=2130837943;


        public static final int msg_sending_animate_11=2130837944;


        public static final int msg_sending_animate_12=2130837945;


        public static final int msg_sending_animate_13=2130837946;


        public static final int msg_sending_animate_14=2130837947;


        public static final int msg_sending_animate_15=2130837948;


        public static final int msg_time_bg=2130837949;


        public static final int msg_time_line_l=2130837950;


        public static final int msg_time_line_r=2130837951;


        public static final int my_class_icon=2130837952;


        public static final int my_favorite_icon=2130837953;


        public static final int new_message=2130837954;


        public static final int new_msg_arrow=2130837955;


        public static final int notice_bird=2130837956;


        public static final int notice_detail_audio_bg=2130837957;


        public static final int notice_detail_image_bg=2130837958;


        public static final int notice_read=2130837959;


        public static final int notice_tab_selector=2130837960;


        public static final int notice_top_tab_bg=2130837961;


        public static final int notice_unread=2130837962;


        public static final int page_focused=2130837963;


        public static final int page_unfocused=2130837964;


        public static final int photo_img_select_bg=2130837965;


        public static final int photo_img_select_bg10=2130837966;


        public static final int photo_img_select_bg2=2130837967;


        public static final int photo_img_select_bg3=2130837968;


        public static final int photo_img_select_bg4=2130837969;


        public static final int photo_img_select_bg5=2130837970;


        public static final int photo_img_select_bg6=2130837971;


        public static final int photo_img_select_bg7=2130837972;


        public static final int photo_img_select_bg8=2130837973;


        public static final int photo_img_select_bg9=2130837974;


        public static final int praise_blue_icon=2130837975;


        public static final int praise_icon=2130837976;


        public static final int progress_1=2130837977;


        public static final int progress_10=2130837978;


        public static final int progress_11=2130837979;


        public static final int progress_12=2130837980;


        public static final int progress_2=2130837981;


        public static final int progress_3=2130837982;


        public static final int progress_4=2130837983;


        public static final int progress_5=2130837984;


        public static final int progress_6=2130837985;


        public static final int progress_7=2130837986;


        public static final int progress_8=2130837987;


        public static final int progress_9=2130837988;


        public static final int progress_text_background=2130837989;


        public static final int rb_remind=2130837990;


        public static final int record_animate_0=2130837991;


        public static final int record_animate_01=2130837992;


        public static final int record_animate_02=2130837993;


        public static final int record_animate_03=2130837994;


        public static final int record_animate_04=2130837995;


        public static final int record_animate_05=2130837996;


        public static final int record_animate_06=2130837997;


        public static final int record_animate_07=2130837998;


        public static final int search_edit_bg=2130837999;


        public static final int search_icon=2130838000;


        public static final int select_pics_grid_background=2130838001;


        public static final int send_msg_failed_icon=2130838002;


        public static final int setting_bg=2130838003;


        public static final int setting_bg_selector=2130838004;


        public static final int setting_bg_selector_bg=2130838005;


        public static final int setting_check_box_checked=2130838006;


        public static final int setting_check_box_normal=2130838007;


        public static final int setting_radio_btn_checked=2130838008;


        public static final int setting_radio_btn_normal=2130838009;


        public static final int setting_speed=2130838010;


        public static final int setting_user_icon=2130838011;


        public static final int setting_vedio_code=2130838012;


        public static final int sex_female_icon=2130838013;


        public static final int sex_male_icon=2130838014;


        public static final int slogan=2130838015;


        public static final int son_circle_icon=2130838016;


        public static final int soncircle=2130838017;


        public static final int splash=2130838018;


        public static final int tab_bg=2130838019;


        public static final int tab_bg10=2130838020;


        public static final int tab_bg2=2130838021;


        public static final int tab_bg3=2130838022;


        public static final int tab_bg4=2130838023;


        public static final int tab_bg5=2130838024;


        public static final int tab_bg6=2130838025;


        public static final int tab_bg7=2130838026;


        public static final int tab_bg8=2130838027;


        public static final int tab_bg9=2130838028;


        public static final int tab_child_marking_normal=2130838029;


        public static final int tab_child_marking_pressed=2130838030;


        public static final int tab_child_marking_selector_bg=2130838031;


        public static final int tab_contact_normal=2130838032;


        public static final int tab_contact_pressed=2130838033;


        public static final int tab_contact_pressed10=2130838034;


        public static final int tab_contact_pressed2=2130838035;


        public static final int tab_contact_pressed3=2130838036;


        public static final int tab_contact_pressed4=2130838037;


        public static final int tab_contact_pressed5=2130838038;


        public static final int tab_contact_pressed6=2130838039;


        public static final int tab_contact_pressed7=2130838040;


        public static final int tab_contact_pressed8=2130838041;


        public static final int tab_contact_pressed9=2130838042;


        public static final int tab_contact_selector_bg=2130838043;


        public static final int tab_contact_selector_bg10=2130838044;


        public static final int tab_contact_selector_bg2=2130838045;


        public static final int tab_contact_selector_bg3=2130838046;


        public static final int tab_contact_selector_bg4=2130838047;


        public static final int tab_contact_selector_bg5=2130838048;


        public static final int tab_contact_selector_bg6=2130838049;


        public static final int tab_contact_selector_bg7=2130838050;


        public static final int tab_contact_selector_bg8=2130838051;


        public static final int tab_contact_selector_bg9=2130838052;


        public static final int tab_msg_normal=2130838053;


        public static final int tab_msg_pressed=2130838054;


        public static final int tab_msg_pressed10=2130838055;


        public static final int tab_msg_pressed2=2130838056;


        public static final int tab_msg_pressed3=2130838057;


        public static final int tab_msg_pressed4=2130838058;


        public static final int tab_msg_pressed5=2130838059;


        public static final int tab_msg_pressed6=2130838060;


        public static final int tab_msg_pressed7=2130838061;


        public static final int tab_msg_pressed8=2130838062;


        public static final int tab_msg_pressed9=2130838063;


        public static final int tab_msg_selector_bg=2130838064;


        public static final int tab_msg_selector_bg10=2130838065;


        public static final int tab_msg_selector_bg2=2130838066;


        public static final int tab_msg_selector_bg3=2130838067;


        public static final int tab_msg_selector_bg4=2130838068;


        public static final int tab_msg_selector_bg5=2130838069;


        public static final int tab_msg_selector_bg6=2130838070;


        public static final int tab_msg_selector_bg7=2130838071;


        public static final int tab_msg_selector_bg8=2130838072;


        public static final int tab_msg_selector_bg9=2130838073;


        public static final int tab_notice_normal=2130838074;


        public static final int tab_notice_pressed=2130838075;


        public static final int tab_notice_pressed10=2130838076;


        public static final int tab_notice_pressed2=2130838077;


        public static final int tab_notice_pressed3=2130838078;


        public static final int tab_notice_pressed4=2130838079;


        public static final int tab_notice_pressed5=2130838080;


        public static final int tab_notice_pressed6=2130838081;


        public static final int tab_notice_pressed7=2130838082;


        public static final int tab_notice_pressed8=2130838083;


        public static final int tab_notice_pressed9=2130838084;


        public static final int tab_notice_selector_bg=2130838085;


        public static final int tab_notice_selector_bg10=2130838086;


        public static final int tab_notice_selector_bg2=2130838087;


        public static final int tab_notice_selector_bg3=2130838088;


        public static final int tab_notice_selector_bg4=2130838089;


        public static final int tab_notice_selector_bg5=2130838090;


        public static final int tab_notice_selector_bg6=2130838091;


        public static final int tab_notice_selector_bg7=2130838092;


        public static final int tab_notice_selector_bg8=2130838093;


        public static final int tab_notice_selector_bg9=2130838094;


        public static final int tab_setting_normal=2130838095;


        public static final int tab_setting_pressed=2130838096;


        public static final int tab_setting_pressed10=2130838097;


        public static final int tab_setting_pressed2=2130838098;


        public static final int tab_setting_pressed3=2130838099;


        public static final int tab_setting_pressed4=2130838100;


        public static final int tab_setting_pressed5=2130838101;


        public static final int tab_setting_pressed6=2130838102;


        public static final int tab_setting_pressed7=2130838103;


        public static final int tab_setting_pressed8=2130838104;


        public static final int tab_setting_pressed9=2130838105;


        public static final int tab_setting_selector_bg=2130838106;


        public static final int tab_setting_selector_bg10=2130838107;


        public static final int tab_setting_selector_bg2=2130838108;


        public static final int tab_setting_selector_bg3=2130838109;


        public static final int tab_setting_selector_bg4=2130838110;


        public static final int tab_setting_selector_bg5=2130838111;


        public static final int tab_setting_selector_bg6=2130838112;


        public static final int tab_setting_selector_bg7=2130838113;


        public static final int tab_setting_selector_bg8=2130838114;


        public static final int tab_setting_selector_bg9=2130838115;


        public static final int tab_textview_selector=2130838116;


        public static final int talk_bg=2130838117;


        public static final int teacher_icon=2130838118;


        public static final int test_bg=2130838119;


        public static final int test_head_2=2130838120;


        public static final int test_head_3=2130838121;


        public static final int test_head_4=2130838122;


        public static final int test_head_5=2130838123;


        public static final int test_head_icon=2130838124;


        public static final int test_msg_head_1=2130838125;


        public static final int test_msg_head_2=2130838126;


        public static final int test_user_head=2130838127;


        public static final int title_bg=2130838128;


        public static final int xlistview_arrow=2130838129;
    }


    public static final class id {


        public static final int SplashImageView=2131493145;


        public static final int TheSplashLayout=2131493144;


        public static final int all_view=2131492902;


        public static final int arrow=2131493110;


        public static final int at=2131493089;


        public static final int both=2131492866;


        public static final int btnAdd=2131492906;


        public static final int btnAll=2131493072;


        public static final int btnAttention=2131493155;


        public static final int btnEditor=2131493141;


        public static final int btnExit=2131493130;


        public static final int btnFinish=2131493116;


        public static final int btnInChatRoom=2131492982;


        public static final int btnInputMessage=2131492911;


        public static final int btnInputVoice=2131492909;


        public static final int btnLogin=2131493035;


        public static final int btnNewpositionmessageFace=2131492907;


        public static final int btnNewpositionmessageVoice=2131492910;


        public static final int btnNoMsg=2131493156;


        public static final int btnPreview=2131493109;


        public static final int btnSend=2131492912;


        public static final int btnSendMsg=2131493154;


        public static final int btnTitleLeft=2131493102;


        public static final int btnTitleRight=2131492983;


        public static final int btnTrue=2131493073;


        public static final int btn_dialog1=2131493005;


        public static final int btn_dialog2=2131493006;


        public static final int btn_dialog3=2131493007;


        public static final int btn_dialog4=2131493008;


        public static final int cancel_button=2131493121;


        public static final int cancel_image=2131493120;


        public static final int card=2131492893;


        public static final int card_class_view=2131492892;


        public static final int card_head=2131492888;


        public static final int card_name_view=2131492889;


        public static final int card_number_view=2131492890;


        public static final int card_rule_view=2131492891;


        public static final int cb=2131493094;


        public static final int cbAutoLogin=2131493033;


        public static final int cbSavePassword=2131493031;


        public static final int change_bg=2131492901;


        public static final int change_skin=2131492900;


        public static final int checkBox=2131493074;


        public static final int choice=2131492868;


        public static final int count=2131493112;


        public static final int cursorImage=2131493078;


        public static final int delete=2131492882;


        public static final int desc_op_tv=2131492967;


        public static final int desc_tv=2131492966;


        public static final int dismiss=2131492869;


        public static final int elContacts=2131492974;


        public static final int etComPwd=2131492899;


        public static final int etContent=2131493086;


        public static final int etLoginPasswd=2131493029;


        public static final int etLoginUserID=2131493028;


        public static final int etNewPwd=2131492898;


        public static final int etOldPwd=2131492897;


        public static final int etSearch=2131493104;


        public static final int etSendmessage=2131492908;


        public static final int etSignatrue=2131493131;


        public static final int face_class=2131492916;


        public static final int face_class_tubao=2131492917;


        public static final int galleryPhoto=2131492999;


        public static final int grid=2131493108;


        public static final int gridView=2131493012;


        public static final int grid_view=2131492896;


        public static final int gridview_img=2131492894;


        public static final int gvChild=2131492980;


        public static final int gvContact=2131492975;


        public static final int gvPic=2131493136;


        public static final int gvPost=2131493087;


        public static final int gvStatus=2131493115;


        public static final int gvTeacher=2131492978;


        public static final int head_layout=2131493017;


        public static final int head_view=2131492884;


        public static final int icon=2131493147;


        public static final int id_tv_loadingmsg=2131492985;


        public static final int image=2131493106;


        public static final int imageView1=2131492871;


        public static final int ivArrow=2131492962;


        public static final int ivArrowSetting=2131493048;


        public static final int ivBg=2131492956;


        public static final int ivBottom=2131493117;


        public static final int ivCamra=2131493097;


        public static final int ivChatcontentl=2131492881;


        public static final int ivChildMarking=2131492947;


        public static final int ivComment=2131492987;


        public static final int ivContactListItem=2131492968;


        public static final int ivContactListItem_activated=2131492969;


        public static final int ivContactListItem_logged_on_recently=2131492970;


        public static final int ivEditor=2131493098;


        public static final int ivHead=2131492960;


        public static final int ivHeadMsgItem=2131492988;


        public static final int ivHead_activated=2131493018;


        public static final int ivHead_logged_on_recently=2131493019;


        public static final int ivImage=2131492919;


        public static final int ivImageView=2131493091;


        public static final int ivLoadding=2131492984;


        public static final int ivMsg=2131492995;


        public static final int ivMsgItem=2131493009;


        public static final int ivMyHead=2131492957;


        public static final int ivPhoto=2131492921;


        public static final int ivPic=2131492994;


        public static final int ivReadState=2131492937;


        public static final int ivSelect=2131493014;


        public static final int ivSex=2131493023;


        public static final int ivSonCircle=2131492951;


        public static final int ivStatusItem=2131493015;


        public static final int ivTop=2131493114;


        public static final int ivUserhead=2131492927;


        public static final int ivfavorite=2131492954;


        public static final int left=2131492864;


        public static final int left_button=2131493148;


        public static final int line_view=2131493079;


        public static final int linearLayout1=2131493077;


        public static final int listView=2131493113;


        public static final int list_item=2131493071;


        public static final int llBg=2131493059;


        public static final int llBottom=2131493036;


        public static final int llChatLeft=2131492923;


        public static final int llChatRight=2131492938;


        public static final int llChatcontent=2131492930;


        public static final int llChatcontentAudio=2131493069;


        public static final int llChildMarking=2131492945;


        public static final int llCommet=2131493001;


        public static final int llCommetPrise=2131493002;


        public static final int llContact=2131492972;


        public static final int llContent=2131493132;


        public static final int llDetail=2131492992;


        public static final int llFavorite=2131493143;


        public static final int llInfo=2131493137;


        public static final int llLoading=2131493080;


        public static final int llLogin=2131493030;


        public static final int llMenu=2131493142;


        public static final int llMessage=2131493133;


        public static final int llNameContent=2131493070;


        public static final int llNickName=2131493020;


        public static final int llPagePoint=2131493085;


        public static final int llPic=2131493135;


        public static final int llPraise=2131492996;


        public static final int llTime=2131493138;


        public static final int llTop=2131493026;


        public static final int llUserhead=2131492926;


        public static final int llUserheadr=2131492939;


        public static final int lvChat=2131492904;


        public static final int lvDiscuss=2131492998;


        public static final int lvFavorite=2131493010;


        public static final int lvMsg=2131493037;


        public static final int lvRemember=2131493101;


        public static final int lvSearch=2131493105;


        public static final int lvSonCircle=2131493140;


        public static final int mgvNoticeRead=2131493066;


        public static final int mgvNoticeUnread=2131493063;


        public static final int name=2131493111;


        public static final int none=2131492867;


        public static final int noticeBirdImage=2131492935;


        public static final int page_select=2131492915;


        public static final int pager=2131493083;


        public static final int pavAudio=2131492931;


        public static final int pavAudioBg=2131492932;


        public static final int pop_layout=2131492918;


        public static final int rbAll=2131493044;


        public static final int rbClose=2131493046;


        public static final int rbNight=2131493045;


        public static final int reveal=2131492870;


        public static final int rgMdgDisturb=2131493043;


        public static final int right=2131492865;


        public static final int rivHead=2131493013;


        public static final int rl=2131492883;


        public static final int rlAlbum=2131492895;


        public static final int rlBottom=2131492905;


        public static final int rlChangePwd=2131493124;


        public static final int rlChatcontent=2131492941;


        public static final int rlChildMarking=2131492946;


        public static final int rlDetail=2131492986;


        public static final int rlFace=2131492913;


        public static final int rlFavorite=2131492953;


        public static final int rlHead=2131493038;


        public static final int rlInfoHead=2131493047;


        public static final int rlInfoName=2131493049;


        public static final int rlInfoSex=2131493051;


        public static final int rlInfoSignature=2131493057;


        public static final int rlInfoStatus=2131493053;


        public static final int rlInfoUnit=2131493055;


        public static final int rlLoading=2131493092;


        public static final int rlLogin=2131493027;


        public static final int rlMsgRemind=2131493125;


        public static final int rlNewMsg=2131492959;


        public static final int rlShake=2131493042;


        public static final int rlSonCircle=2131492950;


        public static final int rlTime=2131492924;


        public static final int rlTitle=2131492879;


        public static final int rlTop=2131492993;


        public static final int rlUserInfo=2131493123;


        public static final int rlVisible=2131493088;


        public static final int rlVoice=2131493041;


        public static final int rl_about=2131493129;


        public static final int rl_clear_msg=2131493126;


        public static final int rl_clear_notice=2131493127;


        public static final int rl_help_feedback=2131493128;


        public static final int rlcontent=2131492880;


        public static final int search_contact=2131493122;


        public static final int search_ic_layout=2131493118;


        public static final int select=2131493107;


        public static final int serach_layout=2131492973;


        public static final int serach_words=2131493119;


        public static final int svContact=2131492976;


        public static final int svNotice=2131493060;


        public static final int tab_label=2131493075;


        public static final int tabcontent=2131493146;


        public static final int tabhost=2131493076;


        public static final int tabs=2131492981;


        public static final int textCount=2131493084;


        public static final int textView=2131492875;


        public static final int textView1=2131492872;


        public static final int textView3=2131492876;


        public static final int textView4=2131492877;


        public static final int textView5=2131492878;


        public static final int time_view=2131492886;


        public static final int title=2131492955;


        public static final int tv=2131493093;


        public static final int tvAddr=2131493150;


        public static final int tvAddrContent=2131493151;


        public static final int tvAt=2131493090;


        public static final int tvAudioTime=2131492936;


        public static final int tvAutoLogin=2131493034;


        public static final int tvCMUnread=2131492949;


        public static final int tvCapcity=2131493024;


        public static final int tvChatcontent=2131492933;


        public static final int tvChild=2131492979;


        public static final int tvChildMarking=2131492948;


        public static final int tvContactListItem=2131492971;


        public static final int tvContent=2131493000;


        public static final int tvContentMsgItem=2131492990;


        public static final int tvCount=2131492961;


        public static final int tvDay=2131493100;


        public static final int tvDownloadSize=2131493082;


        public static final int tvHintNum=2131493067;


        public static final int tvImage=2131492920;


        public static final int tvInfo=2131493040;


        public static final int tvInfoName=2131493050;


        public static final int tvInfoSex=2131493052;


        public static final int tvInfoSignature=2131493058;


        public static final int tvInfoStatus=2131493054;


        public static final int tvInfoUnit=2131493056;


        public static final int tvKinder=2131493025;


        public static final int tvLeftC=2131492964;


        public static final int tvLiftC=2131493021;


        public static final int tvMembers=2131492903;


        public static final int tvMoon=2131493099;


        public static final int tvMore=2131493134;


        public static final int tvProgress=2131493081;


        public static final int tvName=2131492958;


        public static final int tvNewMsgCount=2131493039;


        public static final int tvNoticeTime=2131493061;


        public static final int tvPhoto=2131492922;


        public static final int tvPraise=2131492997;


        public static final int tvPraiseCount=2131493003;


        public static final int tvProfile=2131492929;


        public static final int tvRead=2131493064;


        public static final int tvReadCount=2131493065;


        public static final int tvReplyCount=2131493004;


        public static final int tvRightC=2131492965;


        public static final int tvRightName=2131493068;


        public static final int tvSCUnread=2131492952;


        public static final int tvSavePassword=2131493032;


        public static final int tvSay=2131493152;


        public static final int tvSayContent=2131493153;


        public static final int tvSendtime=2131492925;


        public static final int tvSignatrue=2131493095;


        public static final int tvState=2131492942;


        public static final int tvStatusItem=2131493016;


        public static final int tvTeacher=2131492977;


        public static final int tvTime=2131493139;


        public static final int tvTimeMsgItem=2131492991;


        public static final int tvTitle=2131493103;


        public static final int tvTitleLeft=2131493149;


        public static final int tvToday=2131493096;


        public static final int tvUnread=2131493062;


        public static final int tvUploadProgress=2131492944;


        public static final int tvUser=2131492963;


        public static final int tvUserMsgItem=2131492989;


        public static final int tvUserNick=2131493022;


        public static final int tvUsername=2131492940;


        public static final int tvUsernamel=2131492928;


        public static final int updateBtn=2131492874;


        public static final int versionTV=2131492873;


        public static final int viewpager=2131492914;


        public static final int week_view=2131492887;


        public static final int wivChatcontentl=2131492934;


        public static final int wivChatcontentr=2131492943;


        public static final int wivPhoto=2131493011;


        public static final int xlistview_footer_content=2131493157;


        public static final int xlistview_footer_hint_textview=2131493159;


        public static final int xlistview_footer_progressbar=2131493158;


        public static final int xlistview_header_arrow=2131493164;


        public static final int xlistview_header_content=2131493160;


        public static final int xlistview_header_hint_textview=2131493162;


        public static final int xlistview_header_progressbar=2131493165;


        public static final int xlistview_header_text=2131493161;


        public static final int xlistview_header_time=2131493163;


        public static final int year_month_day_view=2131492885;
    }


    public static final class integer {


        public static final int audio_play_view_height=2131230720;


        public static final int audio_play_view_min_padding_width=2131230722;


        public static final int audio_play_view_min_width=2131230721;


        public static final int audio_tiem_textview_width=2131230724;


        public static final int copy_popup_window_drop=2131230730;


        public static final int copy_popup_window_heigth=2131230729;


        public static final int copy_popup_window_width=2131230728;


        public static final int head_view_width=2131230723;


        public static final int image_popup_window_drop=2131230727;


        public static final int image_popup_window_heigth=2131230726;


        public static final int image_popup_window_width=2131230725;


        public static final int msg_delete_item_width=2131230731;
    }


    public static final class layout {


        public static final int about_layout=2130903040;


        public static final int add_contact_layout=2130903041;


        public static final int audio_cancel_view=2130903042;


        public static final int audio_view=2130903043;


        public static final int card_item_view=2130903044;


        public static final int card_layout=2130903045;


        public static final int change_bg_item=2130903046;


        public static final int change_bg_layout=2130903047;


        public static final int change_bg_list=2130903048;


        public static final int change_pwd_layout=2130903049;


        public static final int change_skin_layout=2130903050;


        public static final int chat_layout=2130903051;


        public static final int chat_popwindow_view=2130903052;


        public static final int chatting_item_msg_text=2130903053;


        public static final int child_marking_layout=2130903054;


        public static final int circle_head_view=2130903055;


        public static final int classes_item_view=2130903056;


        public static final int collapsible_textview=2130903057;


        public static final int contact_head_item_view=2130903058;


        public static final int contact_item_view=2130903059;


        public static final int contact_layout=2130903060;


        public static final int contact_list_layout=2130903061;


        public static final int copy_view=2130903062;


        public static final int custom_progressdialog_view=2130903063;


        public static final int detail_item_view=2130903064;


        public static final int detail_layout=2130903065;


        public static final int details_picture_layout=2130903066;


        public static final int dialog_view=2130903067;


        public static final int favorite_item_view=2130903068;


        public static final int favorite_layout=2130903069;


        public static final int gallery_item_big_view=2130903070;


        public static final int gallery_item_view=2130903071;


        public static final int graid_item_view=2130903072;


        public static final int grid1=2130903073;


        public static final int grid2=2130903074;


        public static final int grid_select_item=2130903075;


        public static final int gv_status_item_view=2130903076;


        public static final int head_info_view=2130903077;


        public static final int list_delete=2130903078;


        public static final int login_layout=2130903079;


        public static final int message_layout=2130903080;


        public static final int msg_item_view=2130903081;


        public static final int msg_remind_layout=2130903082;


        public static final int myinfo_layout=2130903083;


        public static final int notice_detail_layout=2130903084;


        public static final int notice_item_detail_view=2130903085;


        public static final int notice_item_parent_view=2130903086;


        public static final int notice_item_teacher_view=2130903087;


        public static final int notice_msg_layout=2130903088;


        public static final int notice_msg_list=2130903089;


        public static final int notice_msg_parent_layout=2130903090;


        public static final int notice_select_child=2130903091;


        public static final int notice_select_group_item=2130903092;


        public static final int notice_tab=2130903093;


        public static final int notice_tab_layout=2130903094;


        public static final int notify_detail_activity=2130903095;


        public static final int notify_detail_activity_new=2130903096;


        public static final int pic_layout=2130903097;


        public static final int pic_view_layout=2130903098;


        public static final int picture_layout=2130903099;


        public static final int post_media_remember_layout=2130903100;


        public static final int post_remember_layout=2130903101;


        public static final int progress_image_view=2130903102;


        public static final int relativ_checkbox_view=2130903103;


        public static final int remember_grade_layout=2130903104;


        public static final int remember_head_view=2130903105;


        public static final int remember_item_view=2130903106;


        public static final int remember_layout=2130903107;


        public static final int search_contact_head_item_view=2130903108;


        public static final int search_name_layout=2130903109;


        public static final int selcet_child_list_layout=2130903110;


        public static final int selcet_childlist_layout=2130903111;


        public static final int select_pics_grid_item=2130903112;


        public static final int select_pics_layout=2130903113;


        public static final int select_pics_list_item=2130903114;


        public static final int select_pics_list_layout=2130903115;


        public static final int select_status_layout=2130903116;


        public static final int serach_contact_activity=2130903117;


        public static final int settings_layout=2130903118;


        public static final int signature_layout=2130903119;


        public static final int singleexpression=2130903120;


        public static final int son_circle_item_view=2130903121;


        public static final int son_circle_layout=2130903122;


        public static final int son_circle_menu_view=2130903123;


        public static final int sonmsg_list_layout=2130903124;


        public static final int splash_layout=2130903125;


        public static final int tab_content=2130903126;


        public static final int tab_indicator=2130903127;


        public static final int teacher_contact_head_item_view=2130903128;


        public static final int top_left_back_view=2130903129;


        public static final int top_view=2130903130;


        public static final int top_view_for_notice=2130903131;


        public static final int user_info_layout=2130903132;


        public static final int xlistview_footer=2130903133;


        public static final int xlistview_header=2130903134;
    }


    public static final class raw {


        public static final int press=2131034112;


        public static final int release=2131034113;


        public static final int send=2131034114;
    }


    public static final class string {


        public static final int about=2131361901;


        public static final int about_app=2131361902;


        public static final int add_contact=2131361940;


        public static final int afternoon=2131361974;


        public static final int all_day=2131361960;


        public static final int app_name=2131361792;


        public static final int area=2131361815;


        public static final int at_someone=2131361916;


        public static final int audio=2131361935;


        public static final int audio_cancel=2131361925;


        public static final int audio_record=2131361926;


        public static final int auto_login=2131361921;


        public static final int btn_all=2131361866;


        public static final int btn_all_no=2131361867;


        public static final int btn_attention=2131361863;


        public static final int btn_attention_all=2131361855;


        public static final int btn_attention_all_com=2131361856;


        public static final int btn_back=2131361852;


        public static final int btn_cancel=2131361862;


        public static final int btn_change_bg=2131361881;


        public static final int btn_chat=2131361857;


        public static final int btn_clear=2131361882;


        public static final int btn_commit=2131361876;


        public static final int btn_copy=2131361890;


        public static final int btn_delete=2131361885;


        public static final int btn_dialog_copy=2131361859;


        public static final int btn_dialog_delete=2131361860;


        public static final int btn_dialog_resend=2131361861;


        public static final int btn_exit=2131361858;


        public static final int btn_favorite=2131361888;


        public static final int btn_finish=2131361851;


        public static final int btn_frash=2131361853;


        public static final int btn_info_Image=2131361878;


        public static final int btn_info_photo=2131361877;


        public static final int btn_info_photo_album=2131361879;


        public static final int btn_login=2131361850;


        public static final int btn_msg=2131361875;


        public static final int btn_msg_list=2131361880;


        public static final int btn_new_msg=2131361887;


        public static final int btn_no=2131361985;


        public static final int btn_no_attention=2131361864;


        public static final int btn_no_msg=2131361871;


        public static final int btn_ok=2131361869;


        public static final int btn_person=2131361889;


        public static final int btn_save_phone=2131361884;


        public static final int btn_search=2131361872;


        public static final int btn_send=2131361886;


        public static final int btn_send_friend=2131361883;


        public static final int btn_send_msg=2131361865;


        public static final int btn_send_muilte=2131361874;


        public static final int btn_sends=2131361870;


        public static final int btn_setting=2131361873;


        public static final int btn_sound=2131361854;


        public static final int btn_true=2131361868;


        public static final int btn_yes=2131361984;


        public static final int cancle_more=2131361808;


        public static final int card_class=2131361999;


        public static final int card_clear=2131362001;


        public static final int card_clear_cancel=2131362008;


        public static final int card_clear_content=2131362006;


        public static final int card_clear_ok=2131362007;


        public static final int card_clear_title=2131362005;


        public static final int card_content=2131362003;


        public static final int card_msg_one=2131362011;


        public static final int card_name=2131361996;


        public static final int card_no_message=2131362010;


        public static final int card_no_message_show=2131362009;


        public static final int card_notice=2131362000;


        public static final int card_number=2131361997;


        public static final int card_rule=2131361998;


        public static final int card_tab_msg=2131362012;


        public static final int card_title=2131362004;


        public static final int card_user=2131362002;


        public static final int change_bg=2131361914;


        public static final int change_pwd=2131361892;


        public static final int change_skin=2131361893;


        public static final int change_skin_text=2131361913;


        public static final int chat_see_fount_new_msg=2131362013;


        public static final int check_update=2131361796;


        public static final int check_update_loading=2131361797;


        public static final int child_remember=2131361820;


        public static final int clazzes=2131361943;


        public static final int clear_chat_msg=2131361896;


        public static final int clear_chat_msg_toast=2131361898;


        public static final int clear_notice_msg=2131361897;


        public static final int clear_notice_msg_toast=2131361899;


        public static final int close=2131361962;


        public static final int com_pwd=2131361951;


        public static final int contactlist_fail_msg=2131361965;


        public static final int copy_msg=2131361993;


        public static final int current_pwd_error=2131361846;


        public static final int day=2131361971;


        public static final int detail=2131361821;


        public static final int detail_info=2131361806;


        public static final int dialog_net_null=2131361983;


        public static final int dialog_title=2131361982;


        public static final int discuss=2131361918;


        public static final int download=2131361798;


        public static final int evening=2131361975;


        public static final int favorite_success_msg=2131361833;


        public static final int favorite_this=2131361919;


        public static final int follow_fail_msg=2131361964;


        public static final int follow_success_msg=2131361967;


        public static final int frash_fail_msg=2131361966;


        public static final int function_wating=2131361986;


        public static final int head_error=2131361844;


        public static final int help_feedback=2131361900;


        public static final int image=2131361934;


        public static final int info_name=2131361904;


        public static final int info_nic_name=2131361905;


        public static final int info_photo=2131361903;


        public static final int info_sex=2131361906;


        public static final int info_signature=2131361909;


        public static final int info_status=2131361907;


        public static final int info_unit=2131361908;


        public static final int loadding=2131361793;


        public static final int loadding_error=2131361845;


        public static final int login_failed_msg=2131361834;


        public static final int login_failed_msg_100=2131361836;


        public static final int login_failed_msg_null=2131361835;


        public static final int login_failed_no_name_or_pwd=2131361837;


        public static final int logout_msg=2131361938;


        public static final int logout_old_title=2131361937;


        public static final int logout_title=2131361936;


        public static final int max_send_pics=2131361994;


        public static final int moon=2131361970;


        public static final int morning=2131361972;


        public static final int msg=2131361814;


        public static final int msg_disturb=2131361959;


        public static final int msg_list=2131361818;


        public static final int msg_remind=2131361895;


        public static final int my_clazz=2131361942;


        public static final int my_favorite=2131361812;


        public static final int my_folow=2131361945;


        public static final int my_folower=2131361946;


        public static final int my_friends=2131361944;


        public static final int my_remember=2131361809;


        public static final int name_null=2131361827;


        public static final int net_slowly=2131361939;


        public static final int new_msg=2131361956;


        public static final int new_pwd=2131361950;


        public static final int night_disturb_time=2131361963;


        public static final int night_open=2131361961;


        public static final int no_child=2131361848;


        public static final int no_equal_pwd=2131361953;


        public static final int no_token=2131361829;


        public static final int noon=2131361973;


        public static final int notice=2131361823;


        public static final int notice_detail=2131361824;


        public static final int notice_info=2131361932;


        public static final int notice_msg_many=2131361929;


        public static final int notice_msg_one=2131361931;


        public static final int notice_muilte=2131361825;


        public static final int notice_notify_many=2131361930;


        public static final int notice_select_contacts=2131361826;


        public static final int notice_title=2131361927;


        public static final int notify_title=2131361928;


        public static final int null_pwd=2131361952;


        public static final int old_pwd=2131361949;


        public static final int post_failed_msg=2131361969;


        public static final int post_hint=2131361920;


        public static final int post_null=2131361830;


        public static final int post_success_msg=2131361968;


        public static final int praise=2131361917;


        public static final int praise_success_msg=2131361832;


        public static final int pwd_null=2131361828;


        public static final int remember_display=2131361955;


        public static final int remember_grade=2131361954;


        public static final int save_pic=2131361847;


        public static final int save_pic_success=2131361923;


        public static final int search_name=2131361941;


        public static final int select_child=2131361822;


        public static final int select_photo_album=2131361817;


        public static final int select_relationship=2131361849;


        public static final int self_remember=2131361810;


        public static final int send_failed=2131361801;


        public static final int send_ing=2131361799;


        public static final int send_remember=2131361819;


        public static final int send_success=2131361800;


        public static final int sending_info=2131361933;


        public static final int sex_fmale=2131361911;


        public static final int sex_male=2131361910;


        public static final int sex_unkown=2131361912;


        public static final int shake=2131361958;


        public static final int share_title=2131361924;


        public static final int show_more=2131361807;


        public static final int signature=2131361816;


        public static final int son_circle=2131361811;


        public static final int tab_child_marking=2131361804;


        public static final int tab_contact=2131361803;


        public static final int tab_msg=2131361802;


        public static final int tab_setting=2131361805;


        public static final int text_too_long=2131361831;


        public static final int time_short=2131361843;


        public static final int today=2131361813;


        public static final int tv_child=2131361948;


        public static final int tv_read=2131361980;


        public static final int tv_teacher=2131361947;


        public static final int tv_unread=2131361981;


        public static final int update_cancel=2131361979;


        public static final int update_title_dialog=2131361977;


        public static final int update_true=2131361978;


        public static final int user_info=2131361891;


        public static final int user_info_failed_msg=2131361838;


        public static final int user_name_hint=2131361922;


        public static final int user_password_faild=2131361840;


        public static final int user_password_success=2131361839;


        public static final int user_private=2131361894;


        public static final int user_signature_faild=2131361842;


        public static final int user_signature_sccess=2131361841;


        public static final int version=2131361794;


        public static final int version_test=2131361795;


        public static final int visible=2131361915;


        public static final int voice=2131361957;


        public static final int xlistview_footer_hint_normal=2131361991;


        public static final int xlistview_footer_hint_ready=2131361992;


        public static final int xlistview_header_hint_loading=2131361989;


        public static final int xlistview_header_hint_normal=2131361987;


        public static final int xlistview_header_hint_ready=2131361988;


        public static final int xlistview_header_last_time=2131361990;


        public static final int yestody=2131361976;


        public static final int yi=2131361995;
    }


    public static final class style {


        public static final int AppTheme=2131427328;


        public static final int activityAnimation=2131427329;


        public static final int btn_dialog=2131427354;


        public static final int btn_red_style=2131427356;


        public static final int change_pwd_text=2131427339;


        public static final int chat_content_style_l=2131427342;


        public static final int chat_content_style_r=2131427344;


        public static final int chat_text_audio_style=2131427346;


        public static final int chat_text_date_style=2131427332;


        public static final int chat_text_name_style=2131427345;


        public static final int chat_text_state_style=2131427347;


        public static final int CustomDialog=2131427340;


        public static final int CustomProgressDialog=2131427341;


        public static final int detail_bottom=2131427350;


        public static final int edit_style=2131427330;


        public static final int ImageloadingDialogStyle=2131427349;


        public static final int MyDialogStyle=2131427348;


        public static final int main_menu_animstyle=2131427353;


        public static final int notice_content_style_l=2131427343;


        public static final int search_edit_style=2131427331;


        public static final int selfinfomydetial_rt=2131427352;


        public static final int signdetailposition_button=2131427351;


        public static final int text_myinfo_title=2131427335;


        public static final int text_myinfo_value=2131427334;


        public static final int text_notice_content=2131427336;


        public static final int text_notice_detail_content=2131427337;


        public static final int text_setting=2131427338;


        public static final int text_unread=2131427333;


        public static final int transparentFrameWindowStyle=2131427355;
    }


    public static final class styleable {


        public static final int PlayAudioView_audio_icon_algin=0;


        public static final int SwipeListView_swipeActionLeft=8;


        public static final int SwipeListView_swipeActionRight=9;


        public static final int SwipeListView_swipeAnimationTime=1;


        public static final int SwipeListView_swipeBackView=6;


        public static final int SwipeListView_swipeCloseAllItemsWhenMoveList=4;


        public static final int SwipeListView_swipeDrawableChecked=10;


        public static final int SwipeListView_swipeDrawableUnchecked=11;


        public static final int SwipeListView_swipeFrontView=5;


        public static final int SwipeListView_swipeMode=7;


        public static final int SwipeListView_swipeOffsetLeft=2;


        public static final int SwipeListView_swipeOffsetRight=3;


        public static final int SwipeListView_swipeOpenOnLongPress=0;


        public static final int XListView_enableLoad=1;


        public static final int XListView_enableRefresh=0;


        public static final int[] PlayAudioView={0x7f010000};


        public static final int[] SwipeListView={0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e};


        public static final int[] XListView={0x7f010001, 0x7f010002};
    }
}
