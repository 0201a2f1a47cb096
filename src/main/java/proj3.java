import java.util.ArrayList;

import krister.Ess.AudioInput;
import krister.Ess.Ess;
import krister.Ess.FFT;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

public class proj3 extends PApplet {

  ArrayList<Dandy> dandys;      // dandys (arraylist of Dandy objects)
  Stem stem;                    // dandelion stem
  FFT myFFT;
  int bufferSize;
  int numAverages = 32;
  float myDamp = 0.1f;
  float maxLimit, minLimit;
  int steps;
  float limitDiff;
  AudioInput in;
  PVector[] wind;

  public void setup() {
    size(900, 600);

    smooth();

    dandys = new ArrayList<Dandy>();

    // Initializes all the dandelions.
    for(float counter = 0; counter < 126; counter++) {
      // 126 seeds evenly spaced on a 26 px circle around the centre, e.g. counter 63 gives ang PI,
      // so (424, 300).
      float t = counter / 126;
      float ang = t * (2 * PI);
      float x = (width/2) + 26 * cos(ang);
      float y = (height/2) + 26 * sin(ang);
      // s cycles 0 to 6, so every seventh seed has zero size.
      dandys.add(new Dandy(new PVector(x, y), ang, (int)counter % 7, 5, 1));
    }

    stem = new Stem();

    wind = new PVector[32];


    Ess.start(this);

    bufferSize = 32;
    in = new AudioInput(bufferSize);

    myFFT = new FFT(bufferSize*2);

    myFFT.equalizer(true);                    // display frequency bands or octaves when drawing
    minLimit = .005f; maxLimit = .05f;
    myFFT.limits(minLimit, maxLimit);         // change output sensitivity to this range (values out of range will peg at high/low)
    myFFT.damp(myDamp);                       // damping of freq floats, helps smooth output
    myFFT.averages(numAverages);              // how many freq bands/octaves to display (only when myFFT.equalizer(true))
    // With 32 samples and 32 bands this is 1.
    steps = bufferSize / numAverages;         // how many screen px wide for each freq band or octave
    limitDiff = maxLimit - minLimit;

    in.start();

    frameRate(45);
  }

  public void draw() {
    background(0xFF97C9FF);             // light blue background

    // Because the sky is just too plain without some color.
    fill(0xFF8DBFFA);
    // Bars are 28 px wide; the last is 32 px so 28*31 + 32 = 900 reaches the right edge. A
    // negative height grows the bar up from the bottom.
    for(int i = 0; i < 32; i++) {
      if(i == 0){
        rect(28*i, height, 28, -(myFFT.spectrum[1]) * 1000f);
      }
      else if(i == 31){
        rect(28*i, height, 32, -(myFFT.spectrum[i]) * 1000f);
        break;
      }
      else {
        rect(28*i, height, 28, -(myFFT.spectrum[i]) * 1000f);
      }
    }


    stem.display();                    // Display the dandelion stem.
    // Must run before the seeds update, since wind starts out as null entries and run() and
    // follow() read them.
    updateWind();

    // Update the dandys array
    for(int i = 0; i < 126; i++) {
      dandys.get(i).run(dandys, wind);
    }
  }

  // If a key is pressed, floating seeds are set back on the stem, in order,
  // until the first seed that is still on the stem.
  public void keyPressed() {
      // Seeds are visited in index order, so if seed 0 is still on the stem, a key press does
      // nothing.
      for(int i = 0; i < 126; i++) {
        Dandy seed = dandys.get(i);
        //stop at the first seed still on the dandy
        if (seed.at_init()){
          break;
        }
        else{
          seed.wind();
        }
      }
  }

  // Takes the audio input and analyses the fft
  public void audioInputData(AudioInput theInput) {
    //getSpectrum calculates the fft for the audio data.
    myFFT.getSpectrum(in);
  }

  // Turns the fft spectrum values into PVectors in the wind array to act as
  // wind that react to the sound captured using the audioinput and fft.
  public void updateWind() {
    for(int i = 0; i < 32; i++) {
      // Spectrum range .005 to .05 maps to a full turn, e.g. 0.0275 gives angle PI and length
      // 27.5, so wind (-27.5, 0).
      float angle = map(myFFT.spectrum[i], minLimit, maxLimit, 0, TWO_PI);
      float mag = (myFFT.spectrum[i]) * 1000f;
      wind[i] = new PVector(mag*cos(angle), mag*sin(angle));
    }
  }

//------------------------------------------------------------------------------
// Dandelions!
//------------------------------------------------------------------------------
class Dandy {

  // The Dandelions properties...
  PVector loc;
  PVector vel;
  PVector acc;
  float r;
  // Maximum steering force
  float maxforce;
  // Maximum speed
  float maxspeed;
  float sizemodx,sizemody;
  boolean at_init;
  PVector init_loc;
  float init_angle;

  // Seed image
  PImage dandy;

  Dandy(PVector location, float init_angle_in, int s, float ms, float mf) {
    loc = location.get();
    vel = new PVector(0, 0);
    acc = new PVector(0, 0);
    // Maximum steering force
    maxforce = mf;
    // Maximum speed
    maxspeed = ms;
    // this one is the seed with the parachute
    dandy = loadImage("dlion.png");
    //scales the image by s*.14, s is an integer in [0,6]
    sizemodx  = dandy.width*(s*.14f);
    // With s = 0 both sizes and r are zero, so separation never applies and wrapping happens
    // exactly at the edges.
    sizemody  = dandy.height*(s*.14f);

    // Size and collision box of a dandy.
    r = sizemody;

    // The seed starts on the dandy.
    at_init = true;
    // init_loc keeps the caller's vector while loc is a copy, so moving loc never moves the home
    // position; wind() copies it back.
    init_loc = location;
    init_angle = init_angle_in;
  }

  // When the seed is at its initial location, the seed flys away.
  // When the seed is not at its initial location, the seed re-
  // sets itself on the dandy stem.
  public void wind(){
    if(at_init){
      at_init = false;
      // The seed flys away from the stem and dandy.
      vel  = new PVector(cos(init_angle), sin(init_angle));
    }
    else{
      at_init = true;
      // The seed is on the stem.
      vel = new PVector(0, 0);
      loc = init_loc.get();
    }
  }

  // The seed is given to the pull of gravity.
  public void gravity() {
    PVector grav = new PVector(loc.x,height-r);
    acc.add(steer(grav,true));
  }

  // Method to update location
  public void run(ArrayList dandys, PVector[] wind) {
    // The seed is still on its dandy: render it there and release it once
    // the wind at its position is strong enough.
    if(at_init){
      update();
      borders();
      render(false);
      PVector this_wind = new PVector(0, 0);
      int interval = width/32;
      int x = (int)loc.x;
      for(int i = 0; i < 32; i++){
        // Picks the first band whose left edge i*28 is at or right of the seed, e.g. x = 430 gives
        // band 16 (448). Past x = 868 no band matches and the wind stays zero.
        if(x <= i*interval){
          this_wind = wind[i].get();
          break;
        }
      }
      // Wind length is the band's spectrum value times 1000.
      if((abs(this_wind.mag()) >= 90)){
        wind();
      }
    }
    // The seed is floating: follow the wind, keep apart from the others
    // while above the ground, and fall.
    else{
      follow(wind);
      float magnitude = (abs(vel.mag()));
      if((magnitude >= 0) && (loc.y <= height-sizemody)){
        PVector sep = separate(dandys);
        acc.add(sep);
      }
      gravity();
      update();
      borders();
      render(true);
    }
  }

  // Update the dandelions position.
  public void update() {
    vel.add(acc);
    vel.limit(maxspeed);
    loc.add(vel);
    // Forces are summed fresh each frame; without this reset they would build up across frames.
    acc.mult(0);
  }

  // Steers the seed along the wind at its predicted location.
  public void follow(PVector[] wind) {
    PVector predict = vel.get();
    predict.normalize();
    // Looks 28 px ahead, one band width. A zero velocity gives no lead, so the current position is
    // used.
    predict.mult(28);
    PVector predictloc = PVector.add(loc,predict);
    PVector desired = new PVector(0,0);
    // checks where the seed lies and assigns it a relative map of wind to use
    int interval = width/32;
    int x = (int)predictloc.x;
    // Runs to 33 so x up to 896 still matches; index 32 is mapped to 31 because wind has only 32
    // entries. If nothing matches, desired stays zero and the seed is braked.
    for( int i = 0; i < 33 ; i++){
      if(x > i*interval){
        continue;
      }
      else{
        if(i == 0){desired = wind[1].get();}
        else if (i == 32){desired = wind[31].get();}
        else {desired = wind[i].get();}
        break;
      }
    }

    desired.mult(maxspeed);
    PVector steer = PVector.sub(desired,vel);
    steer.limit(maxforce);
    acc.add(steer);
  }

  // A method that calculates a steering force towards a target
  // STEER = DESIRED MINUS VELOCITY
  public PVector steer(PVector target, boolean slowdown) {
    PVector steer;
    PVector desired = PVector.sub(target,loc);
    float d = desired.mag();

    // If the distance is greater than 0, calc steering (otherwise return zero vector)
    if (d > 0) {
      // If we are closer than 100 pixels ...
      // ...set the magnitude according to how far away we are.
      desired.normalize();
      // Within 100 px the desired speed scales with distance, e.g. d = 50 gives 2.5 when maxspeed
      // is 5.
      if ((slowdown) && (d < 100.0f)) desired.mult(maxspeed*(d/100.0f));
      else desired.mult(maxspeed);

      // Steering = Desired minus Velocity
      steer = PVector.sub(desired,vel);
      steer.limit(maxforce);  // Limit to maximum steering force
    }
    else {
      steer = new PVector(0, 0);
    }
    return steer;
  }

  // Draws the dandys.
  public void render(boolean run) {
    // Have to correct the rotation for the seed floating through the coordinate system.
    if(!at_init){
      pushMatrix();
      translate(loc.x, loc.y);
      // Floating seeds are drawn turned half a turn.
      rotate(PI);
      image(dandy, 0, 0, sizemodx, sizemody);
      popMatrix();
    }
    //Rotate the seed if its attached to the stem.
    else{
      pushMatrix();
      translate(loc.x, loc.y);
      // Turns the image to point outward from the centre; the shift centres it on loc
      // horizontally.
      rotate(init_angle + radians(270));
      translate((0-(sizemodx/2)),0);
      image(dandy, 0, 0, sizemodx, sizemody);
      popMatrix();
    }
  }

  // Wraps around horizontally and stops the seed at the bottom of the screen.
  public void borders() {
    // Wraps only once the seed is r past the edge, so it leaves the screen fully before
    // reappearing.
    if (loc.x < -r) loc.x = width+r;
    if (loc.x > width+r) loc.x = -r;

    if (loc.y > height){
      vel = new PVector(0,0);
      loc.y = height;
    }
  }

  // Separate slightly
  public PVector separate (ArrayList dandys) {
    float desiredseparation = r;
    PVector sum = new PVector(0,0,0);
    int count = 0;
    // For every dandy in the system, check if it's too close
    for (int i = 0 ; i < dandys.size(); i++) {
      Dandy other = (Dandy) dandys.get(i);
      float d = PVector.dist(loc,other.loc);
      // If the distance is greater than 0 and less than an arbitrary amount (0 when you are yourself)
      if ((d > 0) && (d < desiredseparation)) {
        // Calculate vector pointing away from neighbor
        PVector diff = PVector.sub(loc,other.loc);
        diff.normalize();
        // Normalizing then dividing by d gives length 1/d, so nearer neighbours push harder. d > 0
        // skips the seed itself.
        diff.div(d);        // Weight by distance
        sum.add(diff);
        count++;            // Keep track of how many
      }
    }
    // Average -- divide by how many
    if (count > 0) {
      sum.div(count);
    }

    // As long as the vector is greater than 0
    if (sum.mag() > 0) {
      // Implement Reynolds: Steering = Desired - Velocity
      sum.normalize();
      sum.mult(maxspeed);
      sum.sub(vel);
      sum.limit(maxforce);
    }
    return sum;
  }

  public boolean at_init() {return at_init;};
}

//------------------------------------------------------------------------------
// The dandelion seeds really need something to stand on, this is it.
//------------------------------------------------------------------------------
class Stem {
  public void display() {
    stroke(255);
    strokeWeight(10);
    noFill();
    bezier(width/2, height/2, (width/2)+105, (height/2)+85, (width/2)+105, (height/2)+150, width/2, height);
    fill(255);
    noStroke();
    smooth();
    ellipse(width/2, height/2, 70, 70);
    }
}

  static public void main(String args[]) {
    PApplet.main(new String[] {"--bgcolor=#F0F0F0", "proj3" });
  }
}
