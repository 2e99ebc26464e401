/*
 * Collects an ordered sequence of video and image items, timed text titles, an optional watermark,
 * optional background music and fade settings through chained setters, then buildScene turns them
 * into a Scene. buildScene creates a Timeline and walks its builder through the items in order. It
 * adds each item's channel for its duration, steps back for fade or overlap transitions, and adds
 * animations for fades, image presentations and music volume ramps. Titles and the watermark are
 * inserted with their own start times or for the whole timeline. After builder.build(), channels
 * are attached to a scene group, a title group above it and a mode-specific audio mixer, all under
 * an effect channel that becomes the scene root.
 */
package com.calralio.graava.screenplay;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.calralio.graava.Config;
import com.calralio.graava.channels.audio.AudioChannel;
import com.calralio.graava.channels.audio.AudioChannelEncodeMixer;
import com.calralio.graava.channels.audio.AudioChannelMixer;
import com.calralio.graava.channels.audio.AudioChannelPreviewMixer;
import com.calralio.graava.channels.audio.MusicChannel;
import com.calralio.graava.channels.gles.AffineChannel;
import com.calralio.graava.channels.gles.ChannelGroup;
import com.calralio.graava.channels.gles.ChannelMixer;
import com.calralio.graava.channels.gles.DrawableChannel;
import com.calralio.graava.channels.gles.ImageChannel;
import com.calralio.graava.channels.gles.RendererChannel;
import com.calralio.graava.channels.gles.TextChannel;
import com.calralio.graava.channels.gles.VideoChannel;
import com.calralio.graava.channels.gles.effects.EffectChannel;
import com.calralio.graava.channels.gles.render.RendererBluredBackground;
import com.calralio.graava.channels.gles.utils.ScaleType;
import com.calralio.graava.media.Timer;
import com.calralio.graava.screenplay.presentations.Presentation;
import com.calralio.graava.screenplay.presentations.PresentationNone;
import com.calralio.graava.screenplay.presentations.PresentationSlideHorizontal;
import com.calralio.graava.screenplay.presentations.PresentationSlideVertical;
import com.calralio.graava.screenplay.presentations.PresentationType;
import com.calralio.graava.screenplay.presentations.PresentationZoom;
import com.calralio.graava.timeline.Timeline;
import com.calralio.graava.timeline.animations.FadeInAnimation;
import com.calralio.graava.timeline.animations.FadeOutAnimation;
import com.calralio.graava.timeline.animations.RampAnimation;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class Screenplay {
	/**
	 * Durations in timeline seconds. StartFadeDuration and StopFadeDuration drive the whole-scene
	 * fades, FadeDuration and ShortOverlapDuration the item transitions, TitleFadeDuration each
	 * title's fade in and out, and MusicRampDuration the music volume changes between items.
	 */
	public static final double StartFadeDuration = 2d;
	public static final double StopFadeDuration = 1d;
	public static final double FadeDuration = 1d;
	public static final double TitleFadeDuration = .3;
	public static final double ShortOverlapDuration = .05;
	public static final double MusicRampDuration = .5;
	
	/**
	 * Settings for one text overlay, filled by addTitle; its start and duration are absolute
	 * timeline seconds, independent of the item sequence.
	 */
	private static class Title {
		public double durationSeconds;
		public double startSeconds;
		public String text;
		public Typeface typeface;
		public int shadwoColor;
		public int textColor;
		public float textSize;
		public PointF position;
	}

	/**
	 * One entry of the content sequence. videoStartOffsetSeconds is only set by addVideo and only
	 * read for videos; musicOption stays Normal for images because addImage never sets it.
	 */
	private static class Item {
		public File file = null;
		public ItemType type = ItemType.None;
		public Transition transition = Transition.None;
		public double videoStartOffsetSeconds = 0;
		public double durationSeconds = 0;
		public PresentationInfo presentationInfo = new PresentationInfo();
		public MusicOption musicOption = MusicOption.Normal;
	}
	
	public enum Transition {
		None,
		Fade,
		ShortOverlap
	}

	public enum BuildMode {
		Preview,
		Encode
	}
	
	public enum Aspect {
		Square,
		Rectangle
	}
	
	public enum MusicOption {
		Normal,
		Down,
		Off;
		
		/**
		 * Normal is not in the switch and keeps the default 0.8; these levels are the targets of
		 * the music ramps built in buildScene.
		 */
		float getVolume() {
			float result = .8f;
			
			switch(this) {
			case Down:
				result = .15f;
				break;
			case Off:
				result = 0;
				break;
			}
			
			return result;
		}
	}

	private enum ItemType {
		None,
		Video,
		Image
	}
	
	/**
	 * Insertion order is playback order: buildScene lays the items one after another on the
	 * timeline.
	 */
	private List<Item> items;
	private List<Title> titles;
	
	private Aspect aspect = Aspect.Rectangle;

	/**
	 * Either the resource id or the file selects the watermark; setting one does not clear the
	 * other, and buildScene prefers the resource id when both are set.
	 */
	private Integer watermarkResourceId = null;
	private File watermarkFile = null;
	private PointF watermarkPosition = null;
	private float watermarkScale = 1f;
	
	private File music = null;
	private double musicStartOffsetSeconds = 0;
	/**
	 * When playSoundFromVideo is true each video item also gets its own audio channel;
	 * videoSoundLevel is the level handed to the fade animations of those channels.
	 */
	private boolean playSoundFromVideo = false;
	private float videoSoundLevel = 1f;
	
	private boolean fadeOnStart = false;
	private boolean fadeOnStop = false;

	public Screenplay() {
		items = new ArrayList<>();
		titles = new ArrayList<>();
	}
	
	public Screenplay addVideo(File videoFile, Transition transition, double videoStartOffsetSeconds, double durationSeconds) {
		return addVideo(videoFile, transition, videoStartOffsetSeconds, durationSeconds, new PresentationInfo(), MusicOption.Normal);
	}
	
	/**
	 * presentationInfo must not be null: buildScene reads its backgroundEffect for every item, and
	 * its type and rois for images.
	 */
	public Screenplay addVideo(File videoFile, Transition transition, double videoStartOffsetSeconds, double durationSeconds, PresentationInfo presentationInfo, MusicOption musicOption) {
		Item item = new Item();
		item.file = videoFile;
		item.type = ItemType.Video;
		item.transition = transition;
		item.videoStartOffsetSeconds = videoStartOffsetSeconds;
		item.durationSeconds = durationSeconds;
		item.presentationInfo = presentationInfo;
		item.musicOption = musicOption;
		
		items.add(item);
		
		return this;
	}

	public Screenplay addImage(File imageFile, Transition transition, double durationSeconds) {
		return addImage(imageFile, transition, durationSeconds, new PresentationInfo());
	}
	
	public Screenplay addImage(File imageFile, Transition transition, double durationSeconds, PresentationInfo presentationInfo) {
		Item item = new Item();
		item.file = imageFile;
		item.type = ItemType.Image;
		item.transition = transition;
		item.durationSeconds = durationSeconds;
		item.presentationInfo = presentationInfo;
		
		items.add(item);
		
		return this;
	}
	
	/**
	 * The title fades in over TitleFadeDuration from startSeconds and fades out over the same
	 * length ending at startSeconds plus durationSeconds, so with a duration under 0.6 s the fade
	 * out starts before the fade in ends.
	 */
	public Screenplay addTitle(double startSeconds, double durationSeconds, String text, Typeface typeface, float textSize, int textColor, int shadowColor, float x, float y) {
		Title title = new Title();
		title.startSeconds = startSeconds;
		title.durationSeconds = durationSeconds;
		title.text = text;
		title.typeface = typeface;
		title.textSize = textSize;
		title.textColor = textColor;
		title.shadwoColor = shadowColor;
		title.position = new PointF(x, y);
		
		titles.add(title);
		
		return this;
	}
	
	public Screenplay setAspect(Aspect aspect) {
		this.aspect = aspect;
		
		return this;
	}
	
	public Screenplay setWatermark(int resId, float x, float y, float scale) {
		watermarkResourceId = resId;
		watermarkPosition = new PointF(x, y);
		watermarkScale = scale;
		
		return this;
	}
	
	public Screenplay setWatermark(File imageFile, float x, float y, float scale) {
		watermarkFile = imageFile;
		watermarkPosition = new PointF(x, y);
		watermarkScale = scale;
		
		return this;
	}
		
	/**
	 * musicStartOffsetSeconds is passed with the music channel to insertAllTimeChannel when the
	 * scene is built.
	 */
	public Screenplay setMusic(File musicFile, double musicStartOffsetSeconds) {
		this.music = musicFile;
		this.musicStartOffsetSeconds = musicStartOffsetSeconds;
		
		return this;
	}
	
	public Screenplay setPlaySoundFromVideo(boolean mix, float soundLevel) {
		playSoundFromVideo = mix;
		videoSoundLevel = soundLevel;
		
		return this;
	}
	
	public Screenplay setFadeOnStart(boolean fade) {
		fadeOnStart = fade;
		
		return this;
	}
	
	public Screenplay setFadeOnStop(boolean fade) {
		fadeOnStop = fade;
		
		return this;
	}
	
	/**
	 * Each call creates a fresh Timeline and fresh channels and only reads this object's settings.
	 * Channels are placed on the timeline first; they are attached to their groups and mixers only
	 * after builder.build().
	 */
	public Scene buildScene(Context context, Config config, BuildMode buildMode) {
		Timeline timeline = new Timeline(config);

		List<DrawableChannel> channels = new ArrayList<>();			// flat list of all content channels
		List<AudioChannel> audioChannels = new ArrayList<>();		// flat list of all audio channels excluding music
		
		ChannelMixer channelMixer = new ChannelMixer();				// root compositor
		ChannelGroup sceneGroup = new ChannelGroup();				// group that composes all top level content (watermark, content items)
		ChannelGroup titleGroup = new ChannelGroup();				// group of title elements, renders above the scene items
		List<DrawableChannel> contentChannels = new ArrayList<>();	// list of content channels for adding to the scene groups
		
		// Encode and Preview select different mixer classes; any other mode throws
		// InvalidParameterException.
		AudioChannelMixer audioChannelMixer = createAudioMixerForMode(buildMode);	// audio compositor
		MusicChannel musicChannel = null;
		
		List<TextChannel> titleChannels = new ArrayList<>();		// flat list of text channels used for titles
		
		// The effect channel wraps the root mixer and is returned as both rootChannel and
		// postEffectChannel.
		EffectChannel effectChannel = new EffectChannel();
		effectChannel.setChannel(channelMixer);
		
		Timeline.Builder builder = timeline.builder();
		builder.insertAllTimeChannel(effectChannel);
		builder.insertAllTimeChannel(channelMixer);
		builder.insertAllTimeChannel(sceneGroup);
		builder.insertAllTimeChannel(titleGroup);
		builder.insertAllTimeChannel(audioChannelMixer);

		if(music != null) {
			musicChannel = new MusicChannel(music, timeline.getTimer());
			audioChannelMixer.addChannel(musicChannel);
			builder.insertAllTimeChannel(musicChannel, musicStartOffsetSeconds);

			double durationBase = 0;
			double musicRampStartTime = 0;
			// Starting from the Off level makes the first ramp raise the music from silence.
			float lastMusicVolume = MusicOption.Off.getVolume();

			for(Item item : items) {
				float musicVolume = item.musicOption.getVolume();

				// Each ramp is centred on the start of its item but never starts before the
				// previous ramp ends, and is cut to the item's length. Example with items of 3 s
				// Normal then 0.2 s Down: first ramp max(0, -0.25) = 0 for 0.5 s, 0 to 0.8; second
				// ramp max(0.5, 2.75) = 2.75 for min(0.5, 0.2) = 0.2 s, 0.8 to 0.15.
				double time = Math.max(musicRampStartTime, durationBase - MusicRampDuration / 2);
				double animDuration = Math.min(MusicRampDuration, item.durationSeconds);

				builder.animate(new RampAnimation(musicChannel, lastMusicVolume, musicVolume), time, animDuration);

				durationBase += item.durationSeconds;

				musicRampStartTime = time + animDuration;
				lastMusicVolume = musicVolume;
			}
		}

		if(!items.isEmpty()) {
			List<DrawableChannel> lastContentChannels = null;
			MusicChannel lastAudioChannel = null; 

			for(int i=0; i<items.size(); i++) {
				Item lastItem = null;

				if(i > 0)
					lastItem = items.get(i - 1);

				Item item = items.get(i);
				// The returned list holds one channel, so the last entry below is that channel;
				// stepPresentation casts it to ImageChannel for images.
				List<DrawableChannel> itemChannels = createChannelsForItem(item, timeline.getTimer(), contentChannels);
				DrawableChannel presentationChannel = itemChannels.get(itemChannels.size() - 1);

				MusicChannel itemAudioChannel = null;

				channels.addAll(itemChannels);

				// Video sound channels are collected here and only added to the audio mixer after
				// build.
				if(item.type == ItemType.Video && playSoundFromVideo) {
					itemAudioChannel = new MusicChannel(item.file, timeline.getTimer());
					audioChannels.add(itemAudioChannel);
				}

				// The transition belongs to the incoming item. Fade animates both pictures and
				// video sound; ShortOverlap steps back by ShortOverlapDuration and animates only
				// video sound. Both call dec before the item's channels are added below.
				if(item.transition == Transition.Fade) {
					applyFade(builder, lastContentChannels, lastAudioChannel, itemChannels, itemAudioChannel, FadeDuration);
				}
				else if(item.transition == Transition.ShortOverlap) {
					applyOverlap(builder, lastAudioChannel, itemAudioChannel, ShortOverlapDuration);
				}

				for(DrawableChannel channel : itemChannels) {
					stepItem(builder, item, lastItem, channel);
				}

				// Only image items get a presentation animation.
				stepPresentation(builder, item, presentationChannel);

				if(itemAudioChannel != null)
					stepItemAudio(builder, item, itemAudioChannel);

				// Moves the builder forward by the item's full duration, so after a transition the
				// next item starts its duration after the decremented time.
				builder.inc(item.durationSeconds);

				lastContentChannels = itemChannels;
				lastAudioChannel = itemAudioChannel;
			}
		}
		// Titles use their own start times rather than the item sequence. Example: start 2 s,
		// duration 3 s gives a fade in from 2 to 2.3 s and a fade out from 4.7 to 5 s.
		for(Title title : titles) {
			TextChannel textChannel = new TextChannel(title.text, title.typeface, title.textSize, title.textColor, title.shadwoColor);
			textChannel.setContentBasedTranslation(title.position);

			channels.add(textChannel);
			titleChannels.add(textChannel);
			
			builder.insertChannel(textChannel, title.startSeconds, title.durationSeconds);
			builder.animate(new FadeInAnimation(textChannel), title.startSeconds, TitleFadeDuration);
			builder.animate(new FadeOutAnimation(textChannel), title.startSeconds + title.durationSeconds - TitleFadeDuration, TitleFadeDuration);
		}

		// The watermark goes into contentChannels, so it is grouped with the items under
		// sceneGroup and is covered by the whole-scene fades.
		if(watermarkResourceId != null || watermarkFile != null) {
			ImageChannel watermarkChannel;

			if(watermarkResourceId != null) {
				watermarkChannel = new ImageChannel(context.getResources(), watermarkResourceId);
			} else {
				watermarkChannel = new ImageChannel(watermarkFile);
			}

			watermarkChannel.setScaleType(ScaleType.Center);
			watermarkChannel.setScaleToOneOn1080p(true);
			watermarkChannel.setScale(watermarkScale);
			watermarkChannel.setContentBasedTranslation(watermarkPosition);

			channels.add(watermarkChannel);
			contentChannels.add(watermarkChannel);

			builder.insertAllTimeChannel(watermarkChannel);
		}
				
		// Only sceneGroup and the audio mixer are faded, so titles in titleGroup are not affected
		// by the start or stop fade.
		if(fadeOnStart) {
			builder.animate(new FadeInAnimation(sceneGroup), 0, StartFadeDuration);
			builder.animate(new FadeInAnimation(audioChannelMixer), 0, StartFadeDuration);
		}
		if(fadeOnStop) {
			// getTimeSeconds is read after the item loop, so the stop fade ends at the builder's
			// time reached by the last item.
			builder.animate(new FadeOutAnimation(sceneGroup), builder.getTimeSeconds() - StopFadeDuration, StopFadeDuration);
			builder.animate(new FadeOutAnimation(audioChannelMixer), builder.getTimeSeconds() - StopFadeDuration, StopFadeDuration);
		}
		
		// The groups and mixers were already inserted as whole-timeline channels; their children
		// are attached only after this call.
		builder.build();

		for(DrawableChannel channel : contentChannels) {
			sceneGroup.addChannel(channel);
		}

		for(TextChannel textChannel : titleChannels) {
			titleGroup.addChannel(textChannel);
		}

		for(AudioChannel channel : audioChannels) {
			audioChannelMixer.addChannel(channel);
		}

		// Z-order 1 for titles and 0 for the scene content makes the titles render above the items
		// and watermark.
		titleGroup.setZOrder(1);
		channelMixer.addChannel(titleGroup);
		
		sceneGroup.setZOrder(0);
		channelMixer.addChannel(sceneGroup);

		Scene scene = new Scene();

		// channels holds every drawable created here: the item channels, title channels and
		// watermark.
		scene.channels = channels;
		scene.channelMixer = channelMixer;
		scene.postEffectChannel = effectChannel;
		scene.rootChannel = effectChannel;
		scene.audioChannels = audioChannels;
		scene.musicChannel = musicChannel;
		scene.audioMixer = audioChannelMixer;
		scene.timeline = timeline;
		scene.config = config;

		scene.changeAspect(aspect);
		
		return scene;
	}

	/**
	 * Videos pass their source offset and the previous item's duration to addChannel, with 0 for
	 * the first item; images only need their duration.
	 */
	private void stepItem(Timeline.Builder builder, Item item, Item prevItem, DrawableChannel channel) {
		if(item.type == ItemType.Video) {
			double prevDuration = prevItem == null ? 0 : prevItem.durationSeconds;

			builder.addChannel(channel, item.videoStartOffsetSeconds, item.durationSeconds, prevDuration);
		}
		else {
			builder.addChannel(channel, item.durationSeconds);
		}
	}

	/**
	 * createPresentation returns null only for presentation types its switch does not list; such
	 * images get no presentation animation.
	 */
	private void stepPresentation(Timeline.Builder builder, Item item, DrawableChannel channel) {
		if(item.type == ItemType.Image) {
			ImageChannel imgeChannel = (ImageChannel)channel;
			Presentation presentation = createPresentation(item.presentationInfo.type, item.presentationInfo.rois, imgeChannel);

			if(presentation != null)
				builder.animate(presentation, item.durationSeconds);
		}
	}

	/**
	 * Uses the same source offset and duration as the video's picture channel, so the sound covers
	 * the same part of the file.
	 */
	private void stepItemAudio(Timeline.Builder builder, Item item, MusicChannel channel) {
		builder.addChannel(channel, item.videoStartOffsetSeconds, item.durationSeconds);
	}

	/**
	 * The blurred-background renderer is set for any item whose backgroundEffect is Blur. The new
	 * channel is also appended to the caller's contentChannels, which later fills sceneGroup.
	 */
	private List<DrawableChannel> createChannelsForItem(Item item, Timer timer, List<DrawableChannel> contentChannels) {
		List<DrawableChannel> res = new ArrayList<>();
		RendererChannel channel = null;

		if(item.type == ItemType.Video)
			channel = new VideoChannel(item.file, timer);
		else if(item.type == ItemType.Image) {
			channel = new ImageChannel(item.file);
			channel.setScaleType(ScaleType.AspectFill);
		}

		if(item.presentationInfo.backgroundEffect == PresentationInfo.BackgroundEffect.Blur)
			channel.setRenderer(new RendererBluredBackground());

		res.add(channel);
		contentChannels.add(channel);

		return res; 
	}

	/**
	 * For the first item lastContentChannels is null, so there is no step back and the item only
	 * fades in. Otherwise the builder steps back fadeDuration, and the previous channels fade out
	 * while the new ones fade in over that same window. Video sound fades use videoSoundLevel.
	 */
	private void applyFade(Timeline.Builder builder, List<DrawableChannel> lastContentChannels, MusicChannel lastAudioChannel, List<DrawableChannel> contentChannels, MusicChannel audioChannel, double fadeDuration) {
		if(lastContentChannels != null) {
			builder.dec(fadeDuration);

			for(DrawableChannel channel : lastContentChannels) {
				builder.animate(new FadeOutAnimation(channel), fadeDuration);				
			}

			if(lastAudioChannel != null) {
				builder.animate(new FadeOutAnimation(lastAudioChannel, videoSoundLevel), fadeDuration);
			}
		}

		for(DrawableChannel channel : contentChannels) {
			builder.animate(new FadeInAnimation(channel), fadeDuration);				
		}

		if(audioChannel != null) {
			builder.animate(new FadeInAnimation(audioChannel, videoSoundLevel), fadeDuration);
		}
	}

	/**
	 * Only audio is animated: the previous video's sound fades out while the new one fades in over
	 * overlapDuration, each only if the channel exists.
	 */
	private void applyOverlap(Timeline.Builder builder, MusicChannel lastAudioChannel, MusicChannel audioChannel, double overlapDuration) {
		builder.dec(overlapDuration);
		
		if(lastAudioChannel != null) {
			builder.animate(new FadeOutAnimation(lastAudioChannel, videoSoundLevel), overlapDuration);
		}

		if(audioChannel != null) {
			builder.animate(new FadeInAnimation(audioChannel, videoSoundLevel), overlapDuration);
		}
	}

	private AudioChannelMixer createAudioMixerForMode(BuildMode buildMode) {
		AudioChannelMixer channelMixer;

		switch(buildMode) {
		case Encode:
			channelMixer = new AudioChannelEncodeMixer();
			break;
		case Preview:
			channelMixer = new AudioChannelPreviewMixer();
			break;

		default:
			throw new InvalidParameterException("mode");
		}

		return channelMixer;
	}

	/**
	 * Each direction pair shares one class and the boolean picks the reverse: ZoomOut,
	 * SlideBottomToTop and SlideLeftToRight pass true.
	 */
	private Presentation createPresentation(PresentationType type, List<Rect> rois, AffineChannel channel) {
		Presentation presentation;

		switch(type) {
		case None:
			presentation = new PresentationNone(channel, rois);
			break;
		case ZoomIn:
			presentation = new PresentationZoom(channel, rois, false);
			break;
		case ZoomOut:
			presentation = new PresentationZoom(channel, rois, true);
			break;
		case SlideTopToBottom:
			presentation = new PresentationSlideVertical(channel, rois, false);
			break;
		case SlideBottomToTop:
			presentation = new PresentationSlideVertical(channel, rois, true);
			break;
		case SlideRightToLeft:
			presentation = new PresentationSlideHorizontal(channel, rois, false);
			break;
		case SlideLeftToRight:
			presentation = new PresentationSlideHorizontal(channel, rois, true);
			break;

		default:
			presentation = null;
		}

		return presentation;
	}

}
