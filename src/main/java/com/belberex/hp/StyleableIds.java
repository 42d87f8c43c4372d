/*
 * Holds integer constants for custom view attributes. Each int[] lists attribute ids in ascending
 * order, and each int constant named after an array plus an attribute is a position in that array.
 * Context.obtainStyledAttributes accepts an array of this kind, and the index constants then
 * select values from the returned TypedArray, so an index only has meaning with its own array.
 * Adding or removing an array entry shifts the positions after it, and every affected index
 * constant must be renumbered to match.
 */
package com.belberex.hp;

/**
 * Only a namespace; all values live in the nested Styleable class.
 */
public final class StyleableIds {

	/**
	 * Groups every array with its index constants; nothing here is computed at run time.
	 */
	public static final class Styleable {
		/**
		 * The GenericDraweeView indexes are declared here, apart from their array further down;
		 * they cover 0 to 24, one for each of that array's 25 entries.
		 */
		public static final int GenericDraweeView_backgroundImage = 12;
		/** The duration of the fade-in animation */
		public static final int GenericDraweeView_fadeDuration = 0;
		public static final int GenericDraweeView_overlayImage = 13;
		/** Drawable to show when the image fails to load. */
		public static final int GenericDraweeView_failureImage = 6;
		/** The scale type to apply to the failure image (if any). */
		public static final int GenericDraweeView_failureImageScaleType = 7;
		/** The scale type to apply to the actual image. */
		public static final int GenericDraweeView_actualImageScaleType = 11;
		/** The scale type to apply to the placeholder image (if any). */
		public static final int GenericDraweeView_placeholderImageScaleType = 3;
		/** The aspect ratio (width/height) to be enforced by this View (if any). */
		public static final int GenericDraweeView_viewAspectRatio = 1;
		public static final int GenericDraweeView_pressedStateOverlayImage = 14;
		public static final int GenericDraweeView_progressBarImage = 8;
		/** The scale type to apply to the progress bar image (if any). */
		public static final int GenericDraweeView_progressBarImageScaleType = 9;
		/** Drawable to show when the image is being retried. */
		public static final int GenericDraweeView_retryImage = 4;
		/** The scale type to apply to the retry image (if any). */
		public static final int GenericDraweeView_retryImageScaleType = 5;
		/**
		 * The interval for the auto-rotation.
		 */
		public static final int GenericDraweeView_progressBarAutoRotateInterval = 10;
		/** Drawable to show when have no data to show yet. */
		public static final int GenericDraweeView_placeholderImage = 2;
		/** Whether the drawable should be displayed as a circle */
		public static final int GenericDraweeView_roundAsCircle = 15;
		/** The radius of all four corners. */
		public static final int GenericDraweeView_roundedCornerRadius = 16;
		public static final int GenericDraweeView_roundTopLeft = 17;
		public static final int GenericDraweeView_roundTopRight = 18;
		public static final int GenericDraweeView_roundBottomRight = 19;
		public static final int GenericDraweeView_roundBottomLeft = 20;
		public static final int GenericDraweeView_roundWithOverlayColor = 21;
		public static final int GenericDraweeView_roundingBorderWidth = 22;
		public static final int GenericDraweeView_roundingBorderColor = 23;
		public static final int GenericDraweeView_roundingBorderPadding = 24;
		/**
		 * Index 0 into the one-entry O2obProgressBar array declared further down.
		 */
		public static final int O2obProgressBar_text = 0;

		/**
		 * Two entries, read through FeatureParam_paramName (0) and FeatureParam_paramValue (1).
		 */
		public static final int[] FeatureParam = { 2130771981,
				2130771982 };
		/** Feature parameter name. */
		public static final int FeatureParam_paramName = 0;
		/** Feature parameter value. */
		public static final int FeatureParam_paramValue = 1;

		/**
		 * Seven entries, addressed by the Section_ indexes 0 to 6 that follow.
		 */
		public static final int[] Section = { 2130772044,
				2130772045, 2130772046, 2130772047,
				2130772048, 2130772049,
				2130772050 };
		public static final int Section_sectionId = 0;
		public static final int Section_sectionFormat = 1;
		public static final int Section_noIndex = 2;
		public static final int Section_sectionWeight = 3;
		public static final int Section_indexPrefixes = 4;
		public static final int Section_subsectionSeparator = 5;
		public static final int Section_schemaOrgProperty = 6;

		/**
		 * Two entries; sectionType is position 0 and sectionContent is position 1.
		 */
		public static final int[] GlobalSearchSection = {
				2130772023, 2130772024 };
		public static final int GlobalSearchSection_sectionType = 0;
		public static final int GlobalSearchSection_sectionContent = 1;

		/**
		 * A single entry, so its only valid index is 0.
		 */
		public static final int[] GlobalSearchCorpus = { 2130772022 };
		public static final int GlobalSearchCorpus_allowShortcuts = 0;

		/**
		 * Eight entries matching the Corpus_ indexes 0 to 7; for example,
		 * Corpus_documentMaxAgeSecs (6) reads the seventh value.
		 */
		public static final int[] Corpus = { 2130771973, 2130771974,
				2130771975, 2130771976,
				2130771977, 2130771978,
				2130771979, 2130771980 };
		public static final int Corpus_corpusId = 0;
		public static final int Corpus_corpusVersion = 1;
		public static final int Corpus_contentProviderUri = 2;
		public static final int Corpus_trimmable = 3;
		public static final int Corpus_schemaOrgType = 4;
		public static final int Corpus_semanticallySearchable = 5;
		public static final int Corpus_documentMaxAgeSecs = 6;
		public static final int Corpus_perAccountTemplate = 7;

		/**
		 * Seven entries; the PairingCheckItem_ indexes below run from 0 to 6 in declaration order.
		 */
		public static final int[] PairingCheckItem = { 2130772037,
				2130772038, 2130772039, 2130772040,
				2130772041, 2130772042,
				2130772043 };
		/** 图标宽度。 */
		public static final int PairingCheckItem_iconWidth = 0;
		/** 图标高度 */
		public static final int PairingCheckItem_iconHeight = 1;
		/** 开始图标 */
		public static final int PairingCheckItem_startedIcon = 2;
		/** 完成图标 */
		public static final int PairingCheckItem_completedIcon = 3;
		/** 停止文字颜色 */
		public static final int PairingCheckItem_stoppedTextColor = 4;
		/** 开始文字颜色 */
		public static final int PairingCheckItem_startedTextColor = 5;
		/** 完成文字颜色 */
		public static final int PairingCheckItem_completedTextColor = 6;

		/** 开始图片 */
		public static final int PairingCheckImage_startIcon = 0;
		/** 完成图片 */
		public static final int PairingCheckImage_completIcon = 1;

		/**
		 * One entry, read with WifiEncryptionState_state_encrypted (0).
		 */
		public static final int[] WifiEncryptionState = { 2130772057 };
		public static final int WifiEncryptionState_state_encrypted = 0;

		/**
		 * Six entries for the GlobalSearch_ indexes 0 to 5.
		 */
		public static final int[] GlobalSearch = {
				2130772016, 2130772017,
				2130772018, 2130772019,
				2130772020, 2130772021 };
		public static final int GlobalSearch_searchEnabled = 0;
		public static final int GlobalSearch_searchLabel = 1;
		public static final int GlobalSearch_settingsDescription = 2;
		public static final int GlobalSearch_defaultIntentAction = 3;
		public static final int GlobalSearch_defaultIntentData = 4;
		public static final int GlobalSearch_defaultIntentActivity = 5;

		/**
		 * Empty and without index constants, so no position in it is valid.
		 */
		public static final int[] AppDataSearch = {};
		/**
		 * Three entries; LoadingImageView_circleCrop (2) is the last valid position.
		 */
		public static final int[] LoadingImageView = {
				2130772031, 2130772032,
				2130772033 };
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_circleCrop = 2;

		/**
		 * Eight entries, addressed by the FlexLayout_Layout_ indexes 0 to 7, each of which carries
		 * the layout_ prefix in its name.
		 */
		public static final int[] FlexLayout_Layout = { 2130771983,
				2130771984, 2130771985, 2130771986,
				2130771987, 2130771988,
				2130771989, 2130771990 };
		public static final int FlexLayout_Layout_layout_left = 0;
		public static final int FlexLayout_Layout_layout_right = 1;
		public static final int FlexLayout_Layout_layout_top = 2;
		public static final int FlexLayout_Layout_layout_bottom = 3;
		public static final int FlexLayout_Layout_layout_centerX = 4;
		public static final int FlexLayout_Layout_layout_centerY = 5;
		public static final int FlexLayout_Layout_layout_width = 6;
		public static final int FlexLayout_Layout_layout_height = 7;

		/**
		 * One entry, index 0.
		 */
		public static final int[] SectionFeature = { 2130772051 };
		public static final int SectionFeature_featureType = 0;

		/**
		 * Six entries for the IMECorpus_ indexes 0 to 5.
		 */
		public static final int[] IMECorpus = { 2130772025,
				2130772026, 2130772027, 2130772028,
				2130772029, 2130772030 };
		public static final int IMECorpus_inputEnabled = 0;
		public static final int IMECorpus_sourceClass = 1;
		public static final int IMECorpus_userInputTag = 2;
		public static final int IMECorpus_userInputSection = 3;
		public static final int IMECorpus_userInputValue = 4;
		public static final int IMECorpus_toAddressesSection = 5;

		/**
		 * Two entries: allow_push_up reads position 0 and allow_push_down reads position 1.
		 */
		public static final int[] refresh_layout_declare = { 2130772062,
				2130772063 };
		public static final int refresh_layout_declare_allow_push_up = 0;
		public static final int refresh_layout_declare_allow_push_down = 1;

		/**
		 * Twenty-five entries, matching the GenericDraweeView_ indexes declared at the top, from
		 * fadeDuration (0) to roundingBorderPadding (24).
		 */
		public static final int[] GenericDraweeView = { 2130771991,
				2130771992, 2130771993,
				2130771994, 2130771995,
				2130771996, 2130771997,
				2130771998, 2130771999,
				2130772000,
				2130772001,
				2130772002, 2130772003,
				2130772004, 2130772005,
				2130772006, 2130772007,
				2130772008, 2130772009,
				2130772010, 2130772011,
				2130772012, 2130772013,
				2130772014, 2130772015 };
		/**
		 * One entry, read with SlidingMenu_rightPadding (0).
		 */
		public static final int[] SlidingMenu = { 2130771970 };
		public static final int SlidingMenu_rightPadding = 0;
		/**
		 * These frame_edit_text indexes are not declared in position order: delimiter is 2 and
		 * placeHolder is 3. Match them by value, not by line, against the four-entry array below.
		 */
		public static final int frame_edit_text_totalLength = 0;
		public static final int frame_edit_text_eachLength = 1;
		public static final int frame_edit_text_placeHolder = 3;
		public static final int frame_edit_text_delimiter = 2;
		public static final int[] frame_edit_text = { 2130772058, 2130772059,
				2130772060, 2130772061 };

		/**
		 * Index 0 into the one-entry swipelistviewstyle array on the next line.
		 */
		public static final int swipelistviewstyle_right_width =0;
		public static final int[] swipelistviewstyle = {2130772064};

		/**
		 * One entry; O2obProgressBar_text (0) is declared near the top of this class.
		 */
		public static final int[] O2obProgressBar = { 2130772034 };

		/**
		 * Indexes 0 to 2 for the three-entry SignInButton array that follows them.
		 */
		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;
		public static final int[] SignInButton = { 2130772052,
				2130772053, 2130772054 };
		/**
		 * drag_edge is 0 and show_mode is 1 in the two-entry SwipeLayout array.
		 */
		public static final int SwipeLayout_drag_edge = 0;
		public static final int SwipeLayout_show_mode = 1;
		public static final int[] SwipeLayout = { 2130772055, 2130772056 };
		/**
		 * Two entries, paired with PairingCheckImage_startIcon (0) and
		 * PairingCheckImage_completIcon (1) declared above.
		 */
		public static final int[] PairingCheckImage = {
				2130772035,
				2130772036
		};
	}

}
