/*
 * Animates a celebratory burst of star glyphs that fly out from several points around the centre
 * of the area while fading in. Particles are allocated once in the constructor. restart picks a
 * fresh easing curve and reinitialises them, update advances them by elapsed time and returns 0
 * once none are alive, and draw paints the live ones. Nothing is updated or drawn until restart
 * has been called, and clear stops the effect at once.
 */
package com.melmetro.android.game.yopuzzle.effect;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class StarBurstEffect {
    private static final String[] starGlyphs = new String[]{"★", "☆"};
    /**
     * draw calls setColor before setAlpha, so only the colour part of these values matters.
     */
    private static final int[] colors = new int[]{6724095, 10079283, 16763904, 3368652, 52224, 16750848,
            13209, 16737792, 16737792, 13369344};
    private int width = 320;
    private int height = 480;
    /**
     * Milliseconds since restart, shared by every particle.
     */
    private int elapsed;
    /**
     * Number of particles still alive; at 0, both update and draw do nothing.
     */
    private int activeCount = 0;
    private int burstCount;
    private float scale;
    private Random random = new Random();
    private ArrayList<Particle> particles;
    private Interpolator interpolator;
    private int particlesPerBurst = 20;
    private Paint paint;

    /**
     * Sets up 5 bursts of 20 particles, 100 in all, which are reused on every restart.
     */
    public StarBurstEffect(int width, int height, float scale) {
        this.burstCount = 5;
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.interpolator = AnimUtils.randomInterpolator();
        this.particles = new ArrayList();
        for(int b = 0; b < this.burstCount; ++b) {
            for(int j = 0; j < this.particlesPerBurst; ++j) {
                this.particles.add(new Particle());
            }
        }
    }

    // Spreads the burst origins around the centre and resets every particle.
    private void initParticles() {
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        // step is 360 / 10 = 36 degrees, and each burst origin advances 36 to 71 degrees from the
        // last, so five bursts span at most 355 degrees and never wrap past the first.
        int step = 360 / (this.burstCount * 2);
        float seedAngle = (float)Math.toRadians(this.random.nextInt(360));
        int index = 0;

        for(int i = 0; i < this.burstCount; ++i) {
            seedAngle += (float)Math.toRadians(step + this.random.nextInt(step));
            // Origins lie on an ellipse at half the centre distance; for a 320×480 effect they sit
            // up to 80 px across and 120 px up or down from (160,240).
            int ox = centerX + (int)(Math.cos(seedAngle) * (centerX / 2));
            int oy = centerY + (int)(Math.sin(seedAngle) * (centerY / 2));

            for(int j = 0; j < this.particlesPerBurst; ++j) {
                Particle p = this.particles.get(index++);
                p.angle = (float)Math.toRadians(this.random.nextInt(360));
                p.startX = ox;
                p.startY = oy;
                p.alpha = 0;
                p.baseAlpha = 255;
                // Each particle lasts 1000 to 1570 ms and travels the half-width plus -10 to +9
                // px.
                p.duration = 1000 + this.random.nextInt(20) * 30;
                p.distance = centerX + this.random.nextInt(20) - 10;
                p.color = colors[this.random.nextInt(colors.length)];
                // Since shape is always 2, only the glyph branch runs, giving a size of 20 to 23
                // before scaling and a random star glyph.
                p.shape = 2;
                if (p.shape == 0) {
                    p.size = 4 + this.random.nextInt(4);
                } else if (p.shape == 1) {
                    p.size = 8 + this.random.nextInt(4);
                } else {
                    p.size = 20 + this.random.nextInt(4);
                    p.glyph = starGlyphs[this.random.nextInt(starGlyphs.length)];
                }

                // The scaled size is rounded; for example, 22 at scale 1.5 gives 33.
                p.size = Math.round(p.size * this.scale);
                p.alive = true;
            }
        }

        this.elapsed = 0;
        // index equals the number of particles reset, so all 100 start alive.
        this.activeCount = index;
    }

    public int update(long timeDelta) {
        if (this.activeCount < 1) {
            return 0;
        } else {
            this.elapsed = (int)(this.elapsed + timeDelta);

            for (Particle p : this.particles) {
                if (p.alive) {
                    // Example: after 500 ms, a 1000 ms particle has a fraction of 0.5. Alpha is
                    // baseAlpha × curve × 2, clamped to 0 to 255, so the particle is fully opaque
                    // once the curve reaches 0.5, and curves that dip below 0 are held at 0.
                    float timeFraction = (float)this.elapsed / (float)p.duration;
                    float positionFraction = this.interpolator.getInterpolation(timeFraction);
                    p.alpha = Math.round(p.baseAlpha * positionFraction * 2.0F);
                    if (p.alpha < 0) {
                        p.alpha = 0;
                    } else if (p.alpha > 255) {
                        p.alpha = 255;
                    }

                    // The particle moves along its angle by the curved share of its distance, so
                    // overshooting curves carry it briefly past its end point.
                    float distance = p.distance * positionFraction;
                    p.x = p.startX + (int)(Math.cos(p.angle) * distance);
                    p.y = p.startY + (int)(Math.sin(p.angle) * distance);
                    // A particle is retired once its duration has passed and stays where it was
                    // last placed; update still returns 1 on the frame the last one dies.
                    if (timeFraction > 1.0F) {
                        p.alive = false;
                        --this.activeCount;
                    }
                }
            }
            return 1;
        }
    }

    public void restart() {
        this.interpolator = AnimUtils.randomInterpolator();
        this.initParticles();
    }

    public void draw(Canvas canvas) {
        if (this.activeCount >= 1) {
            Iterator it = this.particles.iterator();

            while(true) {
                while(true) {
                    while(true) {
                        Particle p;
                        do {
                            if (!it.hasNext()) {
                                return;
                            }

                            p = (Particle)it.next();
                        } while(!p.alive);

                        // Occasional white flash for a twinkling look.
                        if (this.random.nextInt(10) == 9) {
                            this.paint.setColor(16777215);
                        } else {
                            this.paint.setColor(p.color);
                        }

                        this.paint.setAlpha(p.alpha);
                        // The circle branch uses size as a radius and the square branch as the
                        // full side. Glyphs use it as text size, centred on x with their baseline
                        // at y.
                        int size = p.size;
                        int x = p.x;
                        int y = p.y;
                        if (p.shape == 0) {
                            canvas.drawCircle(x, y, size, this.paint);
                        } else if (p.shape == 1) {
                            int r = size / 2;
                            canvas.drawRect(x - r, y - r, x + r, y + r, this.paint);
                        } else {
                            this.paint.setTextSize(size);
                            canvas.drawText(p.glyph, x, y, this.paint);
                        }
                    }
                }
            }
        }
    }

    public void clear() {
        // Particles keep their alive flags until restart resets them.
        this.activeCount = 0;
    }

    private final class Particle {
        public int startX;
        public int startY;
        public int alpha;
        public int baseAlpha;
        public int x;
        public int y;
        public int distance;
        public float angle;
        public int duration;
        public boolean alive;
        public int shape;
        public int size;
        public int color;
        public String glyph;

        private Particle() {
            this.alive = false;
        }
    }
}
