/*
 * Stand-in for com.plattysoft.leonids.ParticleSystem (Leonids), which Maven Central doesn't serve.
 * emit() adds a layer over the activity's content and, while emitting, puts particles (ImageViews of the given
 * drawable) at the emitter point at the given rate; each one flies off with a random speed and angle from the set
 * ranges, under the set acceleration, spinning and scaled within the set ranges, fades out over its last part of
 * life and is removed when its time to live is over. stopEmitting() stops new particles; the layer goes once the
 * last one is gone. Speeds are in pixels per millisecond, angles in degrees, as in Leonids. The particles move on a
 * fixed timer tick of the main thread.
 */
package com.plattysoft.leonids;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ParticleSystem {
    private static final long TICK_MILLIS = 33;

    private final Activity activity;
    private final int maxParticles;
    private final int drawableResId;
    private final long timeToLive;
    private final Random random = new Random();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Particle> particles = new ArrayList<>();

    private float minScale = 1f, maxScale = 1f;
    private float minSpeed, maxSpeed;
    private int minAngle, maxAngle;
    private float minRotationSpeed, maxRotationSpeed;
    private float acceleration;
    private int accelerationAngle;
    private long fadeOutMillis;
    private Interpolator fadeOutInterpolator = new LinearInterpolator();

    private FrameLayout layer;
    private boolean emitting;
    private boolean ticking;
    private int emitterX, emitterY;
    private int particlesPerSecond;
    private float owedParticles;
    private long lastTick;

    private static class Particle {
        ImageView view;
        long birth;
        float startX, startY, vx, vy, ax, ay, rotationSpeed;
    }

    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawableResId = drawableResId;
        this.timeToLive = timeToLive;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
        return this;
    }

    public ParticleSystem setSpeedModuleAndAngleRange(float minSpeed, float maxSpeed, int minAngle, int maxAngle) {
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
        return this;
    }

    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        this.minRotationSpeed = minRotationSpeed;
        this.maxRotationSpeed = maxRotationSpeed;
        return this;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        this.acceleration = acceleration;
        this.accelerationAngle = angle;
        return this;
    }

    public ParticleSystem setFadeOut(long millis, Interpolator interpolator) {
        this.fadeOutMillis = millis;
        this.fadeOutInterpolator = interpolator;
        return this;
    }

    /** Emits particlesPerSecond particles a second from (emitterX, emitterY) of the activity's content. */
    public void emit(int emitterX, int emitterY, int particlesPerSecond) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        if (layer == null) {
            layer = new FrameLayout(activity);
            content.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        this.emitterX = emitterX;
        this.emitterY = emitterY;
        this.particlesPerSecond = particlesPerSecond;
        owedParticles = 1;
        emitting = true;
        lastTick = SystemClock.uptimeMillis();
        if (!ticking) {
            ticking = true;
            handler.post(tick);
        }
    }

    public void stopEmitting() {
        emitting = false;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            if (emitting) {
                owedParticles += (now - lastTick) * particlesPerSecond / 1000f;
                while (owedParticles >= 1 && particles.size() < maxParticles) {
                    launchParticle(now);
                    owedParticles--;
                }
            }
            lastTick = now;
            move(now);
            if (emitting || !particles.isEmpty()) {
                handler.postDelayed(this, TICK_MILLIS);
            } else {
                ticking = false;
                ViewGroup parent = (ViewGroup) layer.getParent();
                if (parent != null) {
                    parent.removeView(layer);
                }
                layer = null;
            }
        }
    };

    private void launchParticle(long now) {
        Particle particle = new Particle();
        // Each particle is its own ImageView added to the layer, whereas Leonids itself draws all
        // of its particles as bitmaps onto one custom view, so here every live particle is a
        // separate view in the hierarchy.
        particle.view = new ImageView(activity);
        particle.view.setImageResource(drawableResId);
        layer.addView(particle.view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        float scale = between(minScale, maxScale);
        particle.view.setScaleX(scale);
        particle.view.setScaleY(scale);
        float speed = between(minSpeed, maxSpeed);
        double angle = Math.toRadians(between(minAngle, maxAngle));
        double accelerationRadians = Math.toRadians(accelerationAngle);
        particle.vx = (float) (speed * Math.cos(angle));
        particle.vy = (float) (speed * Math.sin(angle));
        particle.ax = (float) (acceleration * Math.cos(accelerationRadians));
        particle.ay = (float) (acceleration * Math.sin(accelerationRadians));
        particle.rotationSpeed = between(minRotationSpeed, maxRotationSpeed);
        particle.startX = emitterX;
        particle.startY = emitterY;
        particle.birth = now;
        particles.add(particle);
    }

    private void move(long now) {
        for (Iterator<Particle> it = particles.iterator(); it.hasNext(); ) {
            Particle particle = it.next();
            float t = now - particle.birth;
            if (t >= timeToLive) {
                layer.removeView(particle.view);
                it.remove();
                continue;
            }
            particle.view.setX(particle.startX + particle.vx * t + particle.ax * t * t / 2);
            particle.view.setY(particle.startY + particle.vy * t + particle.ay * t * t / 2);
            particle.view.setRotation(particle.rotationSpeed * t / 1000f);
            long fadeStart = timeToLive - fadeOutMillis;
            if (fadeOutMillis > 0 && t > fadeStart) {
                float fade = fadeOutInterpolator.getInterpolation((t - fadeStart) / fadeOutMillis);
                particle.view.setAlpha(1f - Math.min(1f, fade));
            }
        }
    }

    private float between(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }
}
